/*
 * Shows the groups inside one deposit as a list, with each row giving the group's label, its total
 * market value and, when present and nonzero, its total trade amount. The groups are loaded by the
 * task provider through DepositService, using the entity key that newInstance puts in the
 * arguments. The result is kept in mDepositGroupsContainer, and isLoaded, setupView and the title
 * logic all read it. The host activity must implement Callback, which learns whether the deposit
 * is loaded and receives the whole group list plus the tapped position.
 */
package dk.daldelia.android.deposit;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.deposit.model.DepositContentContainer;
import dk.daldelia.android.deposit.model.DepositGroup;
import dk.daldelia.android.deposit.model.DepositGroupsContainer;
import dk.daldelia.android.deposit.model.DepositListItem;
import dk.daldelia.android.deposit.service.DepositService;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.task.AbstractAsync;

import java.util.List;

public class DepositGroupsFragment extends TaskManagerFragment<Void, DepositGroupsContainer> implements DepositContentInterface {

    /**
     * The keys are prefixed with the class name so they stay distinct from keys written by other
     * classes into the same Bundle.
     */
    private static final String DATA_ENTITY_KEY =
            DepositGroupsFragment.class.getName() +".DATA_ENTITY_KEY";
    private static final String DATA_DEPOSIT_GROUPS =
            DepositGroupsFragment.class.getName() +".DATA_DEPOSIT_GROUPS";
    private ListView mListView;

    /**
     * Stays null until a container is restored or delivered by dataLoaded; isLoaded and the title
     * fallback depend on that.
     */
    private DepositGroupsContainer mDepositGroupsContainer = null;

    private TextView mEmptyView;

    private Callback callback;

    public static DepositGroupsFragment newInstance(DepositListItem deposit) {
        DepositGroupsFragment fragment = new DepositGroupsFragment();

        Bundle args = new Bundle();
        args.putSerializable(DATA_ENTITY_KEY, deposit.getEntityKey());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Callback.
        callback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.deposit_content_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);

        if (mDepositGroupsContainer == null) {
            // With no saved state, the arguments are searched instead. newInstance stores only the
            // entity key there, so on a fresh instance this finds nothing and the container stays
            // null until dataLoaded supplies it.
            if (savedInstanceState == null) {
                // get arguments
                savedInstanceState = getArguments();
            }
            if (savedInstanceState != null) {
                mDepositGroupsContainer = (DepositGroupsContainer) savedInstanceState.getSerializable(DATA_DEPOSIT_GROUPS);
            }
        }

        // Reports the state before the list is built; setupView reports true again once an adapter
        // is bound.
        callback.currentDepositLoaded(mDepositGroupsContainer!=null);

        mEmptyView = (TextView) findViewById(android.R.id.empty);
        mListView = (ListView) findViewById(R.id.deposits_content_list);
        mListView.setEmptyView(mEmptyView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows exist only after setupView has bound an adapter from a non-null container,
                // so the container is set whenever a click arrives.
                callback.onDepositGroupSelected(mDepositGroupsContainer.getDepositGroups(), i);
            }
        });

        setupView();
    }

    /**
     * Binds the adapter only when a container exists; otherwise it only refreshes the title, and
     * the empty view stays visible.
     */
    private void setupView() {
        if (mDepositGroupsContainer != null) {
            mListView.setAdapter(new DepositGroupsAdapter(mDepositGroupsContainer.getDepositGroups()));
            callback.currentDepositLoaded(true);
        }

        setActivityTitle();
    }

    private void setActivityTitle() {
        if (getActivity() != null) {
            // Without a container, the activity's current title is reapplied, which leaves it
            // unchanged.
            CharSequence title = mDepositGroupsContainer != null ? mDepositGroupsContainer.getLabel() : getActivity().getTitle();
            getActivity().setTitle(title);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reapplies this fragment's title whenever it becomes visible, because the activity title
        // is shared and another fragment may have changed it.
        if(isVisibleToUser) {
            setActivityTitle();
        }
    }

    private class DepositGroupsAdapter extends BaseAdapter {
        private final List<DepositGroup> depositGroups;

        public DepositGroupsAdapter(List<DepositGroup> depositGroups) {
            this.depositGroups = depositGroups;
        }

        @Override
        public int getCount() {
            // A null group list yields zero rows, so the empty view shows.
            return depositGroups != null ? depositGroups.size() : 0;
        }

        @Override
        public DepositGroup getItem(int i) {
            return depositGroups.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row has id 0, so clicks rely on the position alone.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {

            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.deposit_content_item_se, null);
            }

            final DepositGroup depositGroup = getItem(i);

            final TextView depositItemName = ViewHolder.getTextView(view, R.id.deposit_item_name);
            depositItemName.setText(depositGroup.getLabel());

            final TextView depositItemValue = ViewHolder.getTextView(view, R.id.deposit_item_value);
            depositItemValue.setText(getBankConfiguration().formatAmount(depositGroup.getTotalMarketValue(), false));

            final Amount totalTradeAmount = depositGroup.getTotalTradeAmount();
            // Both trade views are explicitly set to VISIBLE or GONE on every bind, because a
            // recycled row may still carry the visibility from its previous group. For example, an
            // amount of 0 hides them.
            if (totalTradeAmount != null && totalTradeAmount.getValue() != 0) {
                final TextView depositItemTradeAmount = ViewHolder.getTextView(view, R.id.deposit_item_tradeAmount);
                final TextView depositItemTradeAmountValue = ViewHolder.getTextView(view, R.id.deposit_item_tradeAmountValue);
                depositItemTradeAmount.setVisibility(View.VISIBLE);
                depositItemTradeAmountValue.setVisibility(View.VISIBLE);
                depositItemTradeAmountValue.setText(getBankConfiguration().formatAmount(totalTradeAmount, false));
            } else {
                ViewHolder.get(view, R.id.deposit_item_tradeAmount).setVisibility(View.GONE);
                ViewHolder.get(view, R.id.deposit_item_tradeAmountValue).setVisibility(View.GONE);
            }

            return view;
        }
    }

    @Override
    protected TaskProvider<Void, DepositGroupsContainer> getTaskProvider() {
        return new TaskProvider<Void, DepositGroupsContainer>() {
            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, DepositGroupsContainer> loadData(final AbstractResponseListener<DepositGroupsContainer> responseListener) {

                // Reads the EntityKey stored by newInstance; the result comes back through
                // dataLoaded.
                return DepositService.getDepositGroups(
                        responseListener,
                        (EntityKey) getArguments().getSerializable(DATA_ENTITY_KEY));
            }

            @Override
            public void dataLoaded(DepositGroupsContainer depositGroups) {
                // A null result leaves the container null, so isLoaded stays false and the empty
                // view shows the no-custody text.
                if (depositGroups != null) {
                    mDepositGroupsContainer = depositGroups;
                    setupView();
                } else {
                    mEmptyView.setText(R.string.custody_empty_label);
                }            }
        };
    }

    @Override
    protected boolean isLoaded() {
        return mDepositGroupsContainer != null;
    }

    @Override
    public DepositContentContainer getCurrentDeposit() {
        return null;
    }

    interface Callback extends DepositContentListCallback {
        void onDepositGroupSelected(List<DepositGroup> group, int selectedItemIndex);
    }

}
