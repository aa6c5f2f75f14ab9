/*
 * Shows the accounts supplied by the hosting activity as a single-choice list with radio buttons,
 * and reports a tap back to that activity. The host must implement Callback; onAttach stores it.
 * The adapter and the click handler both read the accounts and the preselected account through it
 * rather than keeping a copy. selectedIndex holds the tapped row and is saved in the instance
 * state. onActivityCreated restores it before setting up the list view, so the check mark survives
 * recreation.
 */
package dk.daldelia.android.investment.trade;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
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
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AmountPreferences;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.investment.R;

/**
 * A list fragment for selecting one of the accounts given by the callback.
 */
public class AccountListFragment extends AbstractTaskFragment {

    /**
     * Sentinel meaning the user has not tapped a row yet. While it holds, the checked row is found
     * by equality with the callback's selected account.
     */
    private static final int NO_SELECT = -1;
    /**
     * Bundle data keys for persisted data
     */
    static final String DATA_SELECTED_INDEX = AccountListFragment.class.getName() + "DATA_SELECTED_INDEX";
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
    private AccountAdapter adapter;

    /**
     * The selected item
     */
    private int selectedIndex = NO_SELECT;

    public static AccountListFragment newInstance() {
        return new AccountListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Callback.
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

        // Only a recreated fragment has saved state; on a first start selectedIndex stays
        // NO_SELECT.
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt(DATA_SELECTED_INDEX);
        }

        // Hide navigation buttons
        getView().findViewById(R.id.navigationButtons).setVisibility(View.GONE);

        // This runs after the index is restored, so the first getView calls already check the
        // right row.
        setupListView();
    }

    /**
     * Setup the list view
     */
    protected void setupListView() {
        final ListView listview = (ListView) getView().findViewById(android.R.id.list);

        // A fresh adapter is created on each call. It holds no account data of its own and reads
        // through the listener, so replacing it loses nothing.
        adapter = new AccountAdapter();
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // Set selected item
                selectedIndex = position;

                // Get data to display for selected item
                Account item = adapter.getItem(position);
                // The host may finish here, as AccountListActivity does. The index is already
                // stored, and the list is redrawn afterwards so the tapped row shows as checked.
                listener.accountSelected(item);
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
        // The text shows only when there are no rows and the host gives a nonzero resource id;
        // otherwise it is hidden and cleared.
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
    protected AccountAdapter getAdapter() {
        return adapter;
    }

    /**
     * Set the adapter
     * @param adapter The adapter
     */
    protected void setAdapter(AccountAdapter adapter) {
        this.adapter = adapter;
        // Swapping the adapter re-evaluates the empty text against the new adapter's count.
        handleEmptyText();
    }

    protected Callback getListener() {
        return listener;
    }

    /**
     * A simple adapter in order to handle state selection
     */
    public class AccountAdapter extends BaseAdapter {

		/**
		 * Supplies the primary and secondary amount strings shown on the right of each row.
		 */
		private AmountPreferences amountPreferences;
        
        /**
         * Constructor
         */
        public AccountAdapter() {
			this.amountPreferences = AccountConfigurationProvider.getInstance()
					.getAmountPreferences();
        }

        @Override
        public int getCount() {
            // Returns zero rows while no listener is attached or the host has no accounts, so the
            // list renders empty instead of failing.
            return listener != null && listener.getAccounts() != null ? listener.getAccounts().length : 0;
        }

        @Override
        public Account getItem(final int position) {
            // Assumes a listener and an in-range position; getCount bounds the positions the list
            // asks for.
            return listener.getAccounts()[position];
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
        	// Rows are recycled, so each branch below sets both text and visibility. Otherwise a
        	// row could keep the secondary-line state of the account it showed before.
        	if(convertView == null) {
        		convertView = getActivity().getLayoutInflater().inflate(R.layout.wizard_select_two_lines_item, parent, false);
        	}
        	
            final Account item = getItem(position);

            // Without an own name, the formatted id moves to the primary line. The secondary line
            // is hidden with INVISIBLE, which keeps its space in the layout.
            if(TextUtils.isEmpty(item.getOwnName())) {
            	ViewHolder.getTextView(convertView, R.id.primaryLeft).setText(item.getFormattedId());
            	ViewHolder.get(convertView, R.id.secondaryLeft).setVisibility(View.INVISIBLE);
            }
            else {
            	ViewHolder.getTextView(convertView, R.id.primaryLeft).setText(item.getOwnName());
            	ViewHolder.getTextView(convertView, R.id.secondaryLeft).setText(item.getFormattedId());
            	ViewHolder.get(convertView, R.id.secondaryLeft).setVisibility(View.VISIBLE);
            }
            
			ViewHolder.getTextView(convertView, R.id.primaryRight).setText(amountPreferences.getPrimaryAmountText(item));
            ViewHolder.getTextView(convertView, R.id.secondaryRight).setText(amountPreferences.getSecondaryAmountText(item));

            //Set radio button
            final RadioButton radio = (RadioButton) ViewHolder.get(convertView, R.id.selected);
            final boolean selected;
            // Before any tap, the check follows equals against the callback's selected account.
            // After a tap only the tapped position is checked: for example, selectedIndex 2 checks
            // row 2 and unchecks all others, even one equal to the preselected account.
            if (selectedIndex == NO_SELECT) {
                selected = item.equals(listener.getSelectedAccount());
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
    	 * @return The selected account
    	 */
    	Account getSelectedAccount();
    	
    	/**
    	 * @return The accounts available
    	 */
    	Account[] getAccounts();
    	
    	/**
    	 * @return The ressource id of the text to display for the various views
    	 */
    	int getEmptyItemTextResourceId();

		/**
		 * Called from the click handler with the tapped account; the fragment redraws its list
		 * only after this returns.
		 */
		void accountSelected(Account account);
    }
}
