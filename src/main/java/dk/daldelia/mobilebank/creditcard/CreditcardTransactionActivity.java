/*
 * Pages through credit card accounts, one movement list fragment per card, starting at the card
 * whose id came in the intent. It keeps the action bar title and subtitle matched to the page on
 * screen. getLauncherIntent packs the account array and the selected id. onCreate builds the pager
 * adapter from the array, links the line indicator to the pager, registers the page listener and
 * then jumps to the selected card. Of the movement list callbacks, only a reservation selection
 * opens another screen; transaction and future payment selections do nothing.
 */
package dk.daldelia.mobilebank.creditcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.accounttransaction.AbstractAccountMovementListFragment;
import dk.daldelia.android.accounttransaction.NOAccountMovementListFragment;
import dk.daldelia.android.accounttransaction.ReservationDetailsActivity;
import dk.daldelia.android.accounttransaction.model.FuturePaymentListItem;
import dk.daldelia.android.accounttransaction.model.Reservation;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

/**
 * Creditcard transactions activity
 */
public class CreditcardTransactionActivity extends AbstractTaskActivity implements AbstractAccountMovementListFragment.Callback {

    private static final String DATA_ACCOUNTS = CreditcardTransactionActivity.class.getName() + ".Accounts";
    private static final String DATA_ACCOUNT = CreditcardTransactionActivity.class.getName() + ".Account";
    private AccountAdapter mAdapter;

    public static Intent getLauncherIntent(final Context context, final Account[] accounts, final String selectedId) {
        final Intent intent = new Intent(context, CreditcardTransactionActivity.class);
        intent.putExtra(DATA_ACCOUNTS, accounts);
        intent.putExtra(DATA_ACCOUNT, selectedId);
        return intent;
    }

    @Override
    protected int getTitleId() {
        // No title resource is given; the title is set in code from the selected card by
        // updateTitleAndMenu.
        return 0;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Account[] accounts = MobilebankApplication.getArray(getIntent().getSerializableExtra(DATA_ACCOUNTS),
                Account.class);
        if (mAdapter == null) {
            mAdapter = new AccountAdapter(accounts);
        }
        getViewPager().setAdapter(mAdapter);
        // The indicator is linked only after the pager has its adapter, so it reads the page count
        // from that adapter.
        getLinePageIndicator().setViewPager(getViewPager());
        // Registered before the initial page is chosen below, so moving to a later card passes
        // through this listener and sets the title; the title is also set once after the loop.
        getLinePageIndicator().setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Guards the page listener in case it fires while no adapter exists.
                if (mAdapter != null) {
                    updateTitleAndMenu(getSelectedAccount());
                }
            }
        });

        // Linear search for the requested id; with ids "A", "B", "C" and selected "C", the pager
        // moves to page 2. If nothing matches, including when the extra is absent, the pager stays
        // on page 0.
        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i].getId().equals(getIntent().getStringExtra(DATA_ACCOUNT))) {
                getViewPager().setCurrentItem(i);
                break;
            }
        }
        // getSelectedAccount indexes the array by the current page, which would throw on an empty
        // array, so the title is only set when there is at least one card.
        if (accounts.length > 0) {
            updateTitleAndMenu(getSelectedAccount());
        }
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isCreditCard();
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.LineIndicator;
    }

    @Override
    public void onTransactionSelected(int selectedIndex, Transaction[] transaction, boolean showResultsAfterSearch) {
        // Ignore
    }

    @Override
    public Transaction[] getUpdatedTransactionList(final AbstractAccountMovementListFragment abstractAccountMovementListFragment) {
        return null;
    }

    @Override
    public void onReservationSelected(int selectedIndex, Reservation[] reservations) {
        final Intent intent = ReservationDetailsActivity.getLauncherIntent(this, reservations, selectedIndex);
        // The reservation details screen is started only when its launcher returns an intent; a
        // null intent means nothing happens.
        if (intent != null) startActivity(intent);
    }

    @Override
    public void onFuturePaymentSelected(final int index, final String accountId, final FuturePaymentListItem[] payments) {

    }

    private Account getSelectedAccount() {
        // Page position and array index coincide because the adapter builds page i from
        // accounts[i].
        return mAdapter.accounts[getViewPager().getCurrentItem()];
    }

    private void updateTitleAndMenu(Account account) {
        // The title prefers the card's own name and falls back to the formatted id. The subtitle
        // is always the formatted id, so a card without its own name shows the id twice.
        final String title = TextUtils.isEmpty(account.getOwnName()) ? account.getFormattedId() : account.getOwnName();
        setTitle(title);
        setSubtitle(account.getFormattedId());
    }

    private class AccountAdapter extends MobilbankFragmentStatePagerAdapter<AbstractAccountMovementListFragment> {
        private Account[] accounts;

        public AccountAdapter(final Account[] accounts) {
            super(getSupportFragmentManager());
            this.accounts = accounts;
        }

        @Override
        public AbstractAccountMovementListFragment getItem(int i) {
            // Each page gets a new movement list fragment for accounts[i].
            return NOAccountMovementListFragment.newInstance(accounts[i], false, true, false, false);
        }

        @Override
        public int getCount() {
            // A null array gives an empty pager.
            return accounts == null ? 0 : accounts.length;
        }
    }
}
