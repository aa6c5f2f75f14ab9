/*
 * Displays one DepositContent, handed over through the fragment arguments: a header with its
 * formatted market value and a list of label/value pairs from its details model. getTitle reads
 * the field that onActivityCreated fills in, so it only works after that callback has run.
 */
package dk.daldelia.android.deposit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dk.daldelia.android.HeaderTwoLine;
import dk.daldelia.android.deposit.model.DepositContent;
import dk.daldelia.android.ui.LabelValueAdapter;

/**
 * Default Fragment responsible for presenting a {@link DepositContent} in the deposit details pages.
 */
public class DepositContentDetailFragment extends AbstractDepositContentDetailFragment{

    private static final String DATA_DEPOSIT_DETAIL = DepositContentDetailFragment.class.getName() +"DATA_DEPOSIT_DETAIL";
    private DepositContent detail;

    /**
     * The detail goes into the arguments Bundle rather than a constructor, so the framework can
     * restore it when it recreates the fragment.
     */
    static DepositContentDetailFragment newInstance(DepositContent detail) {
        final DepositContentDetailFragment f = new DepositContentDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_DEPOSIT_DETAIL, detail);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.deposit_content_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The detail is read again from the arguments on every onActivityCreated, so nothing needs
        // to go into saved instance state.
        detail = (DepositContent)getArguments().getSerializable(DATA_DEPOSIT_DETAIL);

        final HeaderTwoLine headerOneLine = (HeaderTwoLine) getView().findViewById(R.id.deposit_content_detail_header);
        headerOneLine.setTextSecond(getBankConfiguration().formatAmount(detail.getMarketValue(), false));

        final ListView listView = (ListView)getView().findViewById(R.id.list);
        final LabelValueAdapter adapter = new LabelValueAdapter(getActivity());
        listView.setAdapter(adapter);
        // The adapter is attached to the list before it receives the pairs from the detail's
        // details model.
        adapter.setValuePairs(detail.getDepositDetailsModel().getLabelValuePairs());
    }

    @Override
    String getTitle(){
        // Throws a NullPointerException if called before onActivityCreated has set detail.
        return detail.getLabel();
    }
}
