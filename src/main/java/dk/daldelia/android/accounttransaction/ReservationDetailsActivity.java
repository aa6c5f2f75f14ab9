/*
 * Shows reservations as swipeable pages, one detail fragment per reservation, with a line
 * indicator. The reservation array and starting position arrive as intent extras from
 * getLauncherIntent. onCreate builds the pager adapter, which reads the array once, and moves
 * pager and indicator to the starting position. onSaveInstanceState writes the current page back
 * into the intent under the same key.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankViewPager;
import dk.daldelia.android.accounttransaction.model.Reservation;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

/**
 * This view represents the details about a reservation
 */
public class ReservationDetailsActivity extends AbstractTaskActivity {
    private static final String DATA_SELECTED_POS = ReservationDetailsActivity.class.getName() + ".selectedPos";
    private static final String DATA_RESERVATION_LIST = ReservationDetailsActivity.class.getName() + ".reservationList";

    private ReservationDetailPagerAdapter adapter;

    /**
     * selectedPos is an index into reservationList; onCreate hands it straight to the pager.
     */
    public static Intent getLauncherIntent(Context applicationContext, Reservation[] reservationList, int selectedPos) {
        Intent intent = new Intent(applicationContext, ReservationDetailsActivity.class);
        intent.putExtra(DATA_RESERVATION_LIST, reservationList);
        intent.putExtra(DATA_SELECTED_POS, selectedPos);
        return intent;
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.LineIndicator;
    }

    @Override
    protected int getTitleId() {
        return R.string.reservationDetails_title;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration configuration) {
        // Available under every service configuration.
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    private Reservation[] getReservationList() {
        return MobilebankApplication.getArray(getIntent().getSerializableExtra(DATA_RESERVATION_LIST), Reservation.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the first page when the extra is missing.
        int initialPos = getIntent().getIntExtra(DATA_SELECTED_POS, 0);

        MobilebankViewPager pager = getViewPager();

        // Kept in a field so onSaveInstanceState can tell whether paging has been set up.
        pager.setAdapter(adapter = new ReservationDetailPagerAdapter());
        pager.setCurrentItem(initialPos);
        // The indicator gets the same start position so it matches the page shown.
        getLinePageIndicator().setViewPager(pager, initialPos);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped if onCreate has not yet set the adapter.
        if (adapter != null) {
            Intent intent = getIntent();
            int currentPos = getViewPager().getCurrentItem();
            // Replaces the starting position with the page now shown, under the key onCreate
            // reads.
            intent.putExtra(DATA_SELECTED_POS, currentPos);
        }
    }

    private class ReservationDetailPagerAdapter extends MobilbankFragmentStatePagerAdapter<ReservationDetailsFragment> {

        /**
         * Read once in the constructor; later changes to the intent do not alter the pages.
         */
        private final Reservation[] reservationList;

        public ReservationDetailPagerAdapter() {
            super(getSupportFragmentManager());
            reservationList = getReservationList();
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new fragment for each requested position; the state pager adapter decides
            // which pages are kept.
            return ReservationDetailsFragment.newInstance(reservationList[position]);
        }

        @Override
        public int getCount() {
            // A missing array gives an empty pager instead of failing.
            return reservationList != null ? reservationList.length : 0;
        }

    }

}
