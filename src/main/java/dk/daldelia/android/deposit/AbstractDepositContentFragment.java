package dk.daldelia.android.deposit;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.HeaderTwoLine;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.deposit.model.DepositContent;
import dk.daldelia.android.deposit.model.DepositContentContainer;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.task.AbstractAsync;

import java.util.ArrayList;

/**
 * Fragment responsible for presenting the content of a deposit.
 * Contains a listview of all items in the deposit.
 */
public abstract class AbstractDepositContentFragment extends TaskManagerFragment<String, DepositContentContainer> implements DepositContentInterface {

    /**
     * Both keys are prefixed with DepositContentFragment's class name, not this class's, so every
     * subclass reads and writes the same keys. The prefix keeps them from clashing with other
     * entries in the same Bundle.
     */
    private static final String DATA_DEPOSIT_ENTITY_KEY = DepositContentFragment.class.getName() + "DATA_DEPOSIT_NUMBER";
    private static final String DATA_DEPOSIT = DepositContentFragment.class.getName() +"DATA_DEPOSIT";

    /**
     * The callback fullfilled when an item of the list has been pressed.
     */
    interface Callback extends DepositContentListCallback{
        /**
         * Called when an item of the list has been pressed
         * @param position The deposit number to be shown first on the detail page
         * @param detailList The list of detailModels
         */
        void onDespositContentSelected(int position, ArrayList<DepositContent> detailList);
    }

    /**
     * This stays null until a non-null load result arrives or a saved container is restored.
     * isLoaded, getTitle and the host's info item all depend on it.
     */
    private DepositContentContainer currentDeposit;
    private DepositContentAdapter contentAdapter;
    private TextView emptyView;
    private Callback listener;

    /**
     * Only the entity key goes into the arguments. loadData reads it back under the same key, so
     * subclass factories must set this Bundle as the fragment's arguments.
     */
    protected static Bundle getBundle(EntityKey entityKey) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_DEPOSIT_ENTITY_KEY, entityKey);
        return bundle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (Callback)activity;                                        //Will fail if host does not implement Callback
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.deposit_content_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reports "not loaded" first so the host hides its info item. setupView reports true only
        // once a container is actually shown.
        listener.currentDepositLoaded(false);
        // The adapter is created once per fragment instance, so a recreated view reuses rows that
        // were already loaded.
        if(contentAdapter == null) {
            contentAdapter = new DepositContentAdapter();
        }

        //Setting listView
        final ListView listview = ((ListView)getView().findViewById(R.id.deposits_content_list));
        // emptyView is assigned here, and setupView's null branch writes to it. setupView must
        // therefore not run before this line.
        listview.setEmptyView(emptyView = (TextView)findViewById(android.R.id.empty));
        listview.setAdapter(contentAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list that is handed over, so the detail pager
                // opens on the tapped row.
                listener.onDespositContentSelected(position, contentAdapter.getDepositListItems());
            }
        });
        //Setting the view with data, if data has been loaded.
        if(savedInstanceState!=null){
            // A saved container replaces the field, even when the saved value was null.
            currentDeposit = (DepositContentContainer) savedInstanceState.getSerializable(DATA_DEPOSIT);
        }
        // If nothing is loaded yet, setupView runs later from dataLoaded.
        if(currentDeposit!=null){
            setupView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The container is stored even when null. On restore, that null then replaces the field.
        outState.putSerializable(DATA_DEPOSIT, currentDeposit);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive while the fragment is detached, and getTitle needs the activity.
        if (isVisibleToUser && getActivity() != null)
        {
            getActivity();
            getActivity().setTitle(getTitle());
        }
    }

    /**
     * When no container is held, this shows the empty label instead. That also happens after a
     * load that returned null.
     */
    private void setupView() {
        if(currentDeposit !=null) {
            contentAdapter.setDepositDetails(currentDeposit.getDepositContent());
            final HeaderTwoLine headerItem = ((HeaderTwoLine) getView().findViewById(R.id.deposit_content_header));
            headerItem.setTextSecond(getBankConfiguration().formatAmount(currentDeposit.getTotalMarketValue(),false));
            getView().findViewById(R.id.deposit_content_header).setVisibility(View.VISIBLE);
            // Lets the host show its info item, now that a container is displayed.
            listener.currentDepositLoaded(true);
        }else{
            emptyView.setText(R.string.custody_empty_label);
        }
    }

    /**
     * Fallback order: the activity's title before loading, then the container's title, then its
     * label when the title is null or empty.
     */
    public String getTitle(){
        if(currentDeposit == null)
            return getActivity().getTitle() == null ? null : getActivity().getTitle().toString();
        if(TextUtils.isEmpty(currentDeposit.getTitle()))
            return currentDeposit.getLabel();
        else
            return currentDeposit.getTitle();
    }

    @Override
    protected boolean isLoaded() {
        return currentDeposit != null;
    }

    @Override
    protected TaskProvider<String, DepositContentContainer> getTaskProvider() {
        return new TaskProvider<String, DepositContentContainer>() {
            @Override
            public AbstractAsync.AsyncTaskWrapper<String, DepositContentContainer> loadData(AbstractResponseListener<DepositContentContainer> listener) {
                // The arguments must come from getBundle. Without the key, a null entity key is
                // passed on.
                final Bundle args = getArguments();
                final EntityKey entityKey = (EntityKey) args.getSerializable(DATA_DEPOSIT_ENTITY_KEY);
                return getDepositContent(listener, entityKey);
            }

            @Override
            public void dataLoaded(DepositContentContainer result) {
                // A null result keeps any earlier container. A result that arrives while detached
                // is dropped. setupView still runs in both cases.
                if(result!=null) {
                    if (getActivity() != null) {
                        currentDeposit = result;
                        getActivity().setTitle(getTitle());
                    }
                }
                setupView();
            }
        };
    }

    @Override
    public DepositContentContainer getCurrentDeposit() {
        return currentDeposit;
    }

    /**
     * Retrieve the DepositContent for this deposit.
     * @param listener The listener to be notified.
     * @param entityKey The entityKey that can be used to retrieve the data.
     * @return An AsyncTaskWrapper to control the retrieving of the data
     */
    protected abstract AbstractAsync.AsyncTaskWrapper<String, DepositContentContainer> getDepositContent(AbstractResponseListener<DepositContentContainer> listener, EntityKey entityKey);

    /**
     * Get the DepositContent convertView, this can be a custom if the default is not sufficient.
     * @param convertView convertView as of {@link android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)}
     * @param parent parent as of {@link android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)}
     * @param item The {@link DepositContent} that this view should represent in the list
     * @return The view displaying the DepositContent correctly.
     */
    protected abstract View getConvertView(View convertView, ViewGroup parent, DepositContent item);

    /**
     * Internal Adapter used to present the items of a deposit in a ListView
     */
    private class DepositContentAdapter extends BaseAdapter{
        /**
         * Null until data is set. getCount treats null as zero rows, so the list shows its empty
         * view.
         */
        private ArrayList<DepositContent> depositDetails;

        public void setDepositDetails(ArrayList<DepositContent> depositDetails){
            this.depositDetails = depositDetails;
            notifyDataSetChanged();
        }

        public ArrayList<DepositContent> getDepositListItems(){
            return depositDetails;
        }

        @Override
        public int getCount() {
            return depositDetails==null?0:depositDetails.size();
        }

        @Override
        public DepositContent getItem(int position) {
            // There is no null check; the list only asks for positions below getCount.
            return depositDetails.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids are not stable when the data changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getConvertView(convertView, parent, getItem(position));
        }
    }
}
