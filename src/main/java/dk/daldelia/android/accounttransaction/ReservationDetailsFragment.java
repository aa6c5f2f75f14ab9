/*
 * Shows one reservation: a two-line header with its text and amount, and below it a list of its
 * label-value pairs. The reservation travels in the fragment arguments set by newInstance, and
 * updateView reads it back once the activity is created.
 */
package dk.daldelia.android.accounttransaction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.accounttransaction.model.Reservation;
import dk.daldelia.android.ui.LabelValueAdapter;

/**
 * This fragment show details about a single reservation
 */
public class ReservationDetailsFragment extends AbstractTaskFragment {
    private static final String DATA_RESERVATION = ReservationDetailsFragment.class.getName() + ".reservation";

    public static ReservationDetailsFragment newInstance(Reservation reservation) {
        ReservationDetailsFragment fragment = new ReservationDetailsFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putSerializable(DATA_RESERVATION, reservation);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the movement details layout; the header and list ids used in updateView must
        // exist in it.
        return inflater.inflate(R.layout.movement_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because updateView finds views through getView(),
        // which is only set after onCreateView returns.
        updateView();
    }

    private void updateView() {
        Reservation reservation = getReservation();

        View listHeaderView = getView().findViewById(R.id.header);
        // Made visible here rather than relying on the shared layout's default visibility.
        listHeaderView.setVisibility(View.VISIBLE);

        setText(R.id.header_twoline_textFirst, reservation.getText());
        setAmountText(R.id.header_twoline_textSecond, reservation.getAmount());

        ListView transactionDetailsListView = (ListView) getView().findViewById(R.id.listView);
        // Builds a new adapter on each call from the reservation's label-value pairs.
        LabelValueAdapter adapter = new LabelValueAdapter(getActivity(), reservation.getLabelValuePair());
        transactionDetailsListView.setAdapter(adapter);
    }

    private Reservation getReservation() {
        return (Reservation) getSerializable(DATA_RESERVATION, getArguments());
    }

}
