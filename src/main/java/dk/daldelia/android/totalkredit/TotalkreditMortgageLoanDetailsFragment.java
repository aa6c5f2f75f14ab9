/*
 * Shows one mortgage loan's description as a header and its details as label/value rows. The loan
 * comes from the fragment arguments on first creation and from the saved state afterwards. It is
 * kept in mTotalkreditMortgageLoan and saved again in onSaveInstanceState, and refreshView either
 * fills the list or switches to the empty view.
 */
package dk.daldelia.android.totalkredit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.HeaderOneLine;
import dk.daldelia.android.totalkredit.model.TotalkreditMortgageLoan;
import dk.daldelia.android.ui.LabelValueRecyclerViewAdapter;

import java.util.ArrayList;

public class TotalkreditMortgageLoanDetailsFragment extends AbstractTaskFragment {

    /**
     * Serves as the intent extra, argument and saved-state key alike.
     */
    protected static final String DATA_TOTALKREDIT_MORTGAGELOAN_DETAILS = TotalkreditMortgageLoanDetailsFragment.class.getName() + "DATA_TOTALKREDIT_MORTGAGELOAN_DETAILS";
    private TotalkreditMortgageLoan mTotalkreditMortgageLoan;
    private HeaderOneLine mTitleView;
    private RecyclerView mRecyclerView;

    public static TotalkreditMortgageLoanDetailsFragment newInstance(TotalkreditMortgageLoan mortgageLoan) {
        TotalkreditMortgageLoanDetailsFragment fragment = new TotalkreditMortgageLoanDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_TOTALKREDIT_MORTGAGELOAN_DETAILS, mortgageLoan);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.totalkredit_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTitleView = (HeaderOneLine) findViewById(R.id.title);
        mRecyclerView = (RecyclerView) findViewById(R.id.detailsRecyclerView);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Starts with an empty list that refreshView later replaces. refreshView casts getAdapter
        // back to LabelValueRecyclerViewAdapter, so it must run after this adapter is set.
        RecyclerView.Adapter mAdapter = new LabelValueRecyclerViewAdapter(new ArrayList<>());
        mRecyclerView.setAdapter(mAdapter);

        // A null savedInstanceState means first creation, so the arguments from newInstance are
        // the source; after recreation the copy written in onSaveInstanceState is used.
        if (savedInstanceState == null) {
            mTotalkreditMortgageLoan = (TotalkreditMortgageLoan) getArguments().getSerializable(DATA_TOTALKREDIT_MORTGAGELOAN_DETAILS);
        } else {
            mTotalkreditMortgageLoan = (TotalkreditMortgageLoan) savedInstanceState.get(DATA_TOTALKREDIT_MORTGAGELOAN_DETAILS);
        }
        refreshView(mTotalkreditMortgageLoan);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_TOTALKREDIT_MORTGAGELOAN_DETAILS, mTotalkreditMortgageLoan);
    }

    private void refreshView(TotalkreditMortgageLoan loan) {
        // A null loan, null details or zero details all lead to the same state: header and list
        // hidden, empty view shown.
        if (loan == null || loan.getDetails() == null || loan.getDetails().size() <= 0) {
            mTitleView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            return;
        }
        mTitleView.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);
        findViewById(android.R.id.empty).setVisibility(View.GONE);
        mTitleView.setTextFirst(loan.getDescription());

        LabelValueRecyclerViewAdapter adapter = (LabelValueRecyclerViewAdapter)mRecyclerView.getAdapter();
        // Swaps the adapter's backing list in place instead of building a new adapter;
        // notifyDataSetChanged then makes the RecyclerView rebind every row.
        adapter.mList = loan.getDetails();
        adapter.notifyDataSetChanged();
    }
}
