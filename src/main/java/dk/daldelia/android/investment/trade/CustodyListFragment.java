package dk.daldelia.android.investment.trade;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyModel;

/**
 * A list fragment for selecting one of the custodies given by the callback.
 */
public class CustodyListFragment extends AbstractTaskFragment {

    /**
     * Marks that no row has been tapped yet. Until one is, rows are checked by equality with the
     * callback's preselected custody.
     */
    private static final int NO_SELECT = -1;
    /**
     * Bundle data keys for persisted data
     */
    static final String DATA_SELECTED_INDEX = CustodyListFragment.class.getName() + "DATA_SELECTED_INDEX";
    /**
     * Boolean running state
     */
    private boolean running;

    /**
     * Listener for callbacks
     */
    private Callback listener;

    /**
     * The ListView adapter for this fragment
     */
    private CustodyAdapter adapter;

    /**
     * The selected item
     */
    private int selectedIndex = NO_SELECT;

    public static CustodyListFragment newInstance() {
        return new CustodyListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement Callback, or attaching fails with a
        // ClassCastException.
        listener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.default_listview_empty_item, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getEmptyView().setText("");

        if (savedInstanceState != null) {
            // onSaveInstanceState always writes this key, so a tap survives rotation.
            selectedIndex = savedInstanceState.getInt(DATA_SELECTED_INDEX);
        }

        // Hide navigation buttons
        getView().findViewById(R.id.navigationButtons).setVisibility(View.GONE);

        setupListView();
    }

    /**
     * Setup the list view
     */
    protected void setupListView() {
        final ListView listview = (ListView) getView().findViewById(android.R.id.list);

        adapter = new CustodyAdapter();
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // Set selected item
                selectedIndex = position;

                // Get data to display for selected item
                final CustodyModel item = adapter.getItem(position);

                // The custody activity finishes inside this call. The refresh only updates the
                // radio buttons on the closing screen.
                listener.custodySelected(item);
                
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (running) {
            showProgressDialog(R.string.agreements_loading_label);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Persist selection
        outState.putInt(DATA_SELECTED_INDEX, selectedIndex);
    }

    private TextView getEmptyView() {
        return (TextView) getView().findViewById(android.R.id.empty);
    }
    
    /**
     * Handles display of the empty list text
     */
    private void handleEmptyText() {
        final TextView emptyText = getEmptyView();
        // Text shows only for an empty list with a non-zero resource id. Otherwise the view is
        // hidden and cleared.
        if (adapter.isEmpty() && listener.getEmptyItemTextResourceId() != 0) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(listener.getEmptyItemTextResourceId());
        } else {
            emptyText.setVisibility(View.GONE);
            emptyText.setText("");
        }
    }
    
    /**
     * @return The currently selected index
     */
    protected int getSelectedIndex() {
        return selectedIndex;
    }
    
    /**
     * Sets the selected index
     * @param selectedIndex The new selected index
     */
    protected void setSelectedIndex(final int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
    
    /**
     * Get the adapter
     * @return The adapter
     */
    protected CustodyAdapter getAdapter() {
        return adapter;
    }

    /**
     * Set the adapter
     * @param adapter The adapter
     */
    protected void setAdapter(CustodyAdapter adapter) {
        this.adapter = adapter;
        // Empty-text handling runs only when the adapter is swapped through this setter.
        handleEmptyText();
    }

    protected Callback getListener() {
        return listener;
    }

    /**
     * A simple adapter in order to handle state selection
     */
    public class CustodyAdapter extends BaseAdapter {

        /**
         * Constructor
         */
        public CustodyAdapter() {
        }

        @Override
        public int getCount() {
            // Returns 0 while detached or when no array was given, so the list shows empty instead
            // of failing.
            return listener != null && listener.getCustodies() != null ? listener.getCustodies().length : 0;
        }

        @Override
        public CustodyModel getItem(final int position) {
            // There is no null or range guard here. Only positions below getCount are valid.
            return listener.getCustodies()[position];
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
        	if(convertView == null) {
        		// Recycled rows are reused as they are, so both text lines and the radio button
        		// are set on every call.
        		convertView = getActivity().getLayoutInflater().inflate(R.layout.agreement_item, parent, false);
        	}
        	
            final CustodyModel item = getItem(position);
			ViewHolder.getTextView(convertView, R.id.primary).setText(item.getName());
            ViewHolder.getTextView(convertView, R.id.secondary).setText(item.getDisplayId());

            //Set radio button
            final RadioButton radio = (RadioButton) ViewHolder.get(convertView, R.id.selected);
            final boolean selected;
            // Before any tap, the radio follows equality with the preselected custody. After a
            // tap, it follows position only.
            if (selectedIndex == NO_SELECT) {
                selected = item.equals(listener.getSelectedCustody());
            } else {
                selected = selectedIndex == position ? true : false;
            }

            radio.setChecked(selected);
            return convertView;
        }
    }

    /**
     * Callback interface for this fragment. To be implemented by
     * clients/activities
     */
    public interface Callback {

    	/**
    	 * @return The selected custody
    	 */
    	CustodyModel getSelectedCustody();
    	
    	/**
    	 * @return The custodies available
    	 */
    	CustodyModel[] getCustodies();
    	
    	/**
    	 * @return The ressource id of the text to display for the various views
    	 */
    	int getEmptyItemTextResourceId();

		void custodySelected(CustodyModel custody);
    }
}
