/*
 * Shows the user's mortgage loans as a two-row list and opens a details screen when a row is
 * tapped. onActivityCreated sets up the RecyclerView, then either renders a loan list kept in the
 * saved state or calls loadTotalkreditLoans. The service callback stores the result in
 * mTotalkreditMortgageLoanList and then, in done, renders it through onTotalkreditLoansLoaded.
 * That field is the state shared by loading, rendering and saving, and the base class's isRunning
 * keeps a second request from starting while one is pending.
 */
package dk.daldelia.android.totalkredit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.totalkredit.model.TotalkreditMortgageLoan;
import dk.daldelia.android.totalkredit.model.TotalkreditMortgageLoanList;
import dk.daldelia.android.totalkredit.service.TotalkreditService;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.widget.WidgetListRecyclerAdapterTwoRows;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TotalkreditFragment extends AbstractTaskFragment implements WidgetListRecyclerAdapterTwoRows.Callback {

    private static final String DATA_TOTALKREDIT_LIST_ITEMS = TotalkreditFragment.class.getSimpleName() + ".DATA_TOTALKREDIT_LIST_ITEMS";
    /**
     * Null means nothing has been loaded or the request did not deliver a list; an empty list
     * means the service returned no loans. onTotalkreditLoansLoaded shows a different empty state
     * for each.
     */
    private TotalkreditMortgageLoanList mTotalkreditMortgageLoanList;
    private RecyclerView mRecyclerView;

    public static TotalkreditFragment newInstance() {
        return new TotalkreditFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.totalkredit_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView = (RecyclerView) findViewById(R.id.totalkreditWidgetList);
        float paddingPx = getResources().getDimension(R.dimen.padding);
        float paddingItemPx = getResources().getDimension(R.dimen.listview_item_padding);
        // Both paddings are summed and truncated, and the sum is used for all four sides.
        int paddingTotalPx = (int) (paddingPx + paddingItemPx);
        mRecyclerView.setPadding(paddingTotalPx, paddingTotalPx, paddingTotalPx, paddingTotalPx);

        // The cast to FrameLayout.LayoutParams requires this view's parent in the layout to be a
        // FrameLayout, otherwise it throws ClassCastException.
        FrameLayout listFooter = (FrameLayout) findViewById(R.id.totalkreditFrame);
        ViewGroup.LayoutParams params = listFooter.getLayoutParams();
        FrameLayout.LayoutParams listFooterParams = (FrameLayout.LayoutParams) params;
        listFooterParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        listFooter.setLayoutParams(listFooterParams);

        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), RecyclerListItemDecoration.VERTICAL_LIST));
        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false);

        if (savedInstanceState != null) {
            // The instanceof check discards a missing key (null) or a value of any other type,
            // leaving the field null so the list is loaded again.
            Serializable list = savedInstanceState.getSerializable(DATA_TOTALKREDIT_LIST_ITEMS);
            if (list instanceof TotalkreditMortgageLoanList) {
                mTotalkreditMortgageLoanList = (TotalkreditMortgageLoanList) list;
            }
        }

        if (mTotalkreditMortgageLoanList != null) {
            onTotalkreditLoansLoaded();
        } else {
            loadTotalkreditLoans();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If a request started before the fragment paused is still pending, the indicator is shown
        // again on return; done hides it once the request finishes.
        if (isRunning()) {
            showProgressIndicator();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_TOTALKREDIT_LIST_ITEMS, mTotalkreditMortgageLoanList);
    }

    @Override
    public <T extends ListItemModel<?>> void onItemSelected(T item, int position) {
        // Every row is built by createTotalkreditListItem, so domainModel is always the loan that
        // row was made from.
        startActivity(TotalkreditMortgageLoanDetailsActivity.getLauncherIntent(getContext(), (TotalkreditMortgageLoan) item.domainModel));
    }

    private void loadTotalkreditLoans() {
        // A repeat call while a request is pending returns here, so no duplicate request is
        // started.
        if (isRunning()) {
            return;
        }

        runAndShowProgressIndicator();
        TotalkreditService.getTotalkreditLoans(new AbstractResponseListener<TotalkreditMortgageLoanList>(this) {
            @Override
            public void success(TotalkreditMortgageLoanList object) {
                mTotalkreditMortgageLoanList = object;
            }

            @Override
            public void error(NetworkError error, TotalkreditMortgageLoanList object) {
                super.error(error, object);
            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
                stopped();
                onTotalkreditLoansLoaded();
            }
        });
    }

    private void onTotalkreditLoansLoaded() {
        View emptyView = findViewById(android.R.id.empty);
        // Three outcomes: null hides both the list and the empty view, a list of size 0 shows the
        // empty view, and any list with at least one loan hides the empty view and shows the rows.
        if (mTotalkreditMortgageLoanList == null || mTotalkreditMortgageLoanList.size() < 1) {
            if (mTotalkreditMortgageLoanList == null) {
                emptyView.setVisibility(View.INVISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            mRecyclerView.setVisibility(View.GONE);
            return;
        }

        emptyView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        // One row per loan in array order; for example, three loans yield three rows, and a fresh
        // adapter is set each time this method runs.
        ArrayList<TotalkreditMortgageLoan> loans = new ArrayList<>(Arrays.asList(mTotalkreditMortgageLoanList.getTotalkreditLoans()));
        List<ListItemModel<?>> items = new ArrayList<>();

        for (TotalkreditMortgageLoan totalkreditLoan : loans) {
            TotalkreditListItem item = TotalkreditListItem.createTotalkreditListItem(totalkreditLoan);
            items.add(item);
        }

        mRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        mRecyclerView.setAdapter(new WidgetListRecyclerAdapterTwoRows<ListItemModel<?>>(items, this));
    }

    /**
     * Adapter row for one loan, with a bold title on top, a bold localized amount in the middle,
     * the plain description at the bottom, a null extra, and the loan kept as domain model for
     * onItemSelected.
     */
    private static class TotalkreditListItem extends ListItemModel<TotalkreditMortgageLoan> implements Serializable {

        private TotalkreditListItem(CharSequence upperItem, CharSequence middleItem, CharSequence bottomItem, CharSequence extra, TotalkreditMortgageLoan domainModel) {
            super(upperItem, middleItem, bottomItem, extra, domainModel);
        }

        private static TotalkreditListItem createTotalkreditListItem(TotalkreditMortgageLoan model) {
            StyledText upperItem = new StyledText(model.getTitle()).makeBold();
            StyledText middleItem = new StyledText(model.getAmount().getLocalizedValue()).makeBold();
            String bottomItem = model.getDescription();
            StyledText extra = null;
            return new TotalkreditListItem(upperItem, middleItem, bottomItem, extra, model);
        }
    }
}
