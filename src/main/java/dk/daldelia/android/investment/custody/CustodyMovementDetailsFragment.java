/*
 * Shows the details of one custody transaction. newInstance puts the custody and the transaction
 * into the fragment arguments, and onActivityCreated reads them back, letting saved instance state
 * override them. Each onResume starts the progress indicator and asks CustodyService for the
 * details. On success, setData fills the header, the subheader and one row per label/value pair.
 * The done callback hides the indicator again, and onSaveInstanceState writes the two objects
 * under their own DATA keys.
 */
package dk.daldelia.android.investment.custody;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.integration.CustodyService;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodyTransaction;
import dk.daldelia.android.investment.model.CustodyTransactionDetail;
import dk.daldelia.android.model.LabelValuePair;

public class CustodyMovementDetailsFragment extends AbstractTaskFragment {

    /**
     * Argument keys are the class name plus a suffix. They are kept apart from the DATA keys used
     * for saved state, so the two sources can be told apart.
     */
    private static final String TAG_INVESTMENT_TRANSACTION_SELECTED = CustodyMovementDetailsFragment.class.getName()
            + "TAG_INVESTMENT_TRANSACTION_SELECTED";
    private static final String TAG_INVESTMENT_CUSTODY_SELECTED = CustodyMovementDetailsFragment.class.getName()
            + "TAG_INVESTMENT_CUSTODY_SELECTED";

    private static final String DATA_INVESTMENT_CUSTODY = CustodyMovementDetailsFragment.class.getName()
            + "DATA_INVESTMENT_CUSTODY";
    private static final String DATA_INVESTMENT_TRANSACTION = CustodyMovementDetailsFragment.class.getName()
            + "DATA_INVESTMENT_TRANSACTION";


    private CustodyDetailsModel custody;
    private CustodyTransaction transaction;

    static CustodyMovementDetailsFragment newInstance(CustodyDetailsModel custody, CustodyTransaction transaction) {
        CustodyMovementDetailsFragment customFragment = new CustodyMovementDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(TAG_INVESTMENT_CUSTODY_SELECTED, custody);
        args.putSerializable(TAG_INVESTMENT_TRANSACTION_SELECTED, transaction);
        customFragment.setArguments(args);
        return customFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.custody_movement_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The arguments are read on every creation, so these fields always start from the values
        // newInstance was given.
        transaction = (CustodyTransaction) getArguments().getSerializable(TAG_INVESTMENT_TRANSACTION_SELECTED);
        custody = (CustodyDetailsModel) getArguments().getSerializable(TAG_INVESTMENT_CUSTODY_SELECTED);


        // The bundle is null on first creation. A key is present only if that object was non-null
        // when state was saved, so a missing key keeps the argument value.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(DATA_INVESTMENT_CUSTODY)) {
                custody = (CustodyDetailsModel) savedInstanceState.getSerializable(DATA_INVESTMENT_CUSTODY);
            }
            if (savedInstanceState.containsKey(DATA_INVESTMENT_TRANSACTION)) {
                transaction = (CustodyTransaction) savedInstanceState.getSerializable(DATA_INVESTMENT_TRANSACTION);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(custody!=null) {
            outState.putSerializable(DATA_INVESTMENT_CUSTODY, custody);
        }
        if(transaction!=null) {
            outState.putSerializable(DATA_INVESTMENT_TRANSACTION, transaction);
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        // The request is made on every resume, so the details are fetched again each time the
        // fragment returns to the foreground. If either object is null, no indicator is started
        // and nothing is requested.
        if(custody != null && transaction != null) {
            runAndShowProgressIndicator();
            getTransactionDetails();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    private void getTransactionDetails() {

        if (transaction != null && custody != null) {
            // The listener is bound to this fragment. success fills the views, and done stops the
            // indicator that onResume started.
            CustodyService.getCustodyMovementDetails(new AbstractResponseListener<CustodyTransactionDetail>(this) {
                @Override
                public void success(CustodyTransactionDetail transactionDetail) {
                    CustodyMovementDetailsFragment.this.setData(transactionDetail);
                }

                @Override
                public void done() {
                    CustodyMovementDetailsFragment.this.stopAndHideProgressIndicator();
                }
            }, custody, transaction);
        }
    }

    /**
     * Runs on every successful fetch. It rebuilds the detail rows from scratch rather than
     * updating them.
     */
    private void setData(CustodyTransactionDetail transactionDetail) {

        setText(R.id.movement_details_name, transactionDetail.getHeader());
        setText(R.id.movement_details_isin, transactionDetail.getSubheader());

        LinearLayout rowsLayout = (LinearLayout) findViewById(R.id.movement_details_values);
        // Clearing first keeps repeated resumes from stacking duplicate rows under the old ones.
        rowsLayout.removeAllViews();
        for (LabelValuePair labelValuePair : transactionDetail.getDetails()) {
            // Each row is inflated without a parent and then added to rowsLayout. One row is added
            // per pair, in the order getDetails returns them.
            LinearLayout detailsRow = (LinearLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.custody_movement_details_item, null);
            TextView labelView = (TextView) detailsRow.findViewById(R.id.movement_detail_row_label);
            labelView.setText(labelValuePair.getLabel());
            TextView valueView = (TextView) detailsRow.findViewById(R.id.movement_detail_row_value);
            valueView.setText(labelValuePair.getValue());
            rowsLayout.addView(detailsRow);
        }

        // The details container is shown only once the rows are in place. Nothing here hides it
        // again.
        findViewById(R.id.movement_details_layout).setVisibility(View.VISIBLE);

    }


}
