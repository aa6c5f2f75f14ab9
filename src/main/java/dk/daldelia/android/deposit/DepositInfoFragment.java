/*
 * Displays one deposit that is passed in the arguments. The header's second line shows the
 * deposit's total market value, formatted by the bank configuration, and the list below shows the
 * deposit's label and value pairs through a LabelValueAdapter. The adapter is created once per
 * fragment instance and is reattached to the ListView each time the view is rebuilt.
 */
package dk.daldelia.android.deposit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.HeaderTwoLine;
import dk.daldelia.android.deposit.model.DepositContentContainer;
import dk.daldelia.android.ui.LabelValueAdapter;

public class DepositInfoFragment extends AbstractTaskFragment {
    private static final String DATA_DEPOSIT =
            "DATA_DEPOSIT";
    /**
     * Kept across onActivityCreated calls so the value pairs are loaded only once per instance.
     */
    LabelValueAdapter mAdapter = null;

    public static DepositInfoFragment newInstance(DepositContentContainer deposit) {
        final DepositInfoFragment fragment = new DepositInfoFragment();
        Bundle b = new Bundle();
        b.putSerializable(DATA_DEPOSIT, deposit);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.deposit_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set by newInstance; if the fragment was created without it, the next lines throw.
        DepositContentContainer deposit = (DepositContentContainer) getArguments().getSerializable(DATA_DEPOSIT);

        HeaderTwoLine depositHeader = (HeaderTwoLine)getView().findViewById(R.id.custody_details_header);
        depositHeader.setTextSecond(getBankConfiguration().formatAmount(deposit.getTotalMarketValue(), false));

        if (mAdapter == null) {
            mAdapter = new LabelValueAdapter(getActivity());
            mAdapter.setValuePairs(deposit.getLabelValuePairs());
        }

        ListView listView = (ListView)getView().findViewById(R.id.listView);
        listView.setAdapter(mAdapter);

    }

    /**
     * Holds an immutable pair of a name string and a value string.
     */
    static class NameValuePair {
        final String name;
        final String value;

        public NameValuePair(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
