/*
 * Shows the creditors of one payment type in a list, lets the user pick one or mark one for
 * deletion, and filters the list from a search box. The payment type in the arguments decides
 * which TransferService list call is made. Each creditor group that call returns is flattened into
 * fullList, which the adapter displays. A tap with nothing marked passes the creditor to the host
 * activity through Callback, while a long tap marks a row and shows radio buttons and the delete
 * menu item. Deletion takes two steps: the host shows a confirmation dialog, then calls
 * deleteConfirmed, which deletes the marked row and reloads the list on success.
 */
package dk.daldelia.android.sharedpayment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.CreditorPaymentType;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.model.PaymentResourceType;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.sharedpayment.model.CreditorListPaymentCard;
import dk.daldelia.android.sharedpayment.model.CreditorListTransfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for creditor list, It is possible for the user to select and delete a creditor from the list.
 */
public class CreditorListFragment extends AbstractTaskFragment {
    private static final String TAG = CreditorListFragment.class.getSimpleName();
    /**
     * Bundle keys for the shown creditor list and the saved selection index.
     */
    private static final String DATA_CREDITOR_LIST = CreditorListFragment.class.getName() + "DATA_CREDITOR_LIST";
    private static final String DATA_CREDITOR_SELECTED = CreditorListFragment.class.getName() + "DATA_CREDITOR_SELECTED";

    private ListView listView;
    private CreditorListAdapter adapter;
    /**
     * Every loaded creditor, filled by doGetCreditors. The adapter often holds this very list, so
     * it is cleared and refilled in place rather than replaced.
     */
    private List<CreditorPayment<?>> fullList = new ArrayList<>();
    /**
     * Reused buffer for search hits; the adapter points at it while a non-empty query is typed.
     */
    private List<CreditorPayment<?>> searchList = new ArrayList<>();

    /**
     * Saved and restored with instance state, -1 meaning none. On restore, any other value reports
     * that creditor to the host again.
     */
    private int selectedCreditorIndex = -1;
    private ActionMode actionMode;
    private boolean updating;
    private SearchView searchView;
    private Callback callback;
    private MenuItem editMenu;
    private MenuItem deleteMenu;

    /**
     * Stores the payment type in the arguments; doGetCreditors reads it back to choose which list
     * to load.
     */
    static CreditorListFragment newInstance(CreditorPaymentType paymentType) {
        CreditorListFragment creditorListFragment = new CreditorListFragment();
        Bundle arguments = new Bundle();
        paymentType.addTo(arguments);
        creditorListFragment.setArguments(arguments);
        return creditorListFragment;
    }

    /**
     * Implemented by the host activity. onAttach casts the activity to it, so an activity without
     * it throws ClassCastException.
     */
    interface Callback {
        void onShowConfirmDeletionDialog();
        void onCreditorSelected(CreditorPayment<?> creditorSelected);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.callback = (Callback)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.creditor_listview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        listView = (ListView) getView().findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no row marked, a tap selects the creditor for the host; once a row is
                // marked, taps move or clear the mark instead.
                if(adapter.getSelectedPosition() == -1) {
                    onCreditorSeleted(adapter.getCreditors().get(position));
                } else {
                    updateSelectedState(view, position);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long press toggles the mark on that row, and returning true consumes the event
                // so no tap follows.
                updateSelectedState(view, position);
                return true;
            }
        });

        // Restored state skips the network load: the saved creditors are appended to fullList and
        // shown directly.
        if(savedInstanceState != null && savedInstanceState.containsKey(DATA_CREDITOR_LIST)) {
            adapter = new CreditorListAdapter();
            fullList.addAll((List<CreditorPayment<?>>)savedInstanceState.get(DATA_CREDITOR_LIST));
            adapter.setCreditors(fullList);
            listView.setAdapter(adapter);

            this.selectedCreditorIndex = savedInstanceState.getInt(DATA_CREDITOR_SELECTED);
            if(this.selectedCreditorIndex != -1) {
                onCreditorSeleted(adapter.getCreditors().get(selectedCreditorIndex));
            }
        } else {
            getCreditors();
        }
    }

    /**
     * Toggles the mark on the pressed row: a checked button means the row was already marked, so
     * it is cleared; otherwise this row becomes the mark. notifyDataSetInvalidated redraws every
     * row, so the other rows' buttons show or hide to match the adapter's selectedPosition.
     */
    private void updateSelectedState(View view, int position) {
        RadioButton radioButton = (RadioButton) view.findViewById(R.id.radioButton);
        if(radioButton.isChecked()) {
            radioButton.setVisibility(View.GONE);
            radioButton.setChecked(false);
            adapter.setSelectedPosition(-1);
        } else {
            radioButton.setVisibility(View.VISIBLE);
            radioButton.setChecked(true);
            adapter.setSelectedPosition(position);
        }
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Only the delete item follows the mark; the edit item keeps its menu-defined visibility.
     */
    private void showActionsToolbar(boolean show) {
        deleteMenu.setVisible(show);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved list is whatever the adapter shows right now, so during a search the filtered
        // hits are what get restored into fullList.
        if(adapter != null && adapter.getCreditors() != null) {
            outState.putSerializable(DATA_CREDITOR_LIST, (Serializable)adapter.getCreditors());
            outState.putInt(DATA_CREDITOR_SELECTED, selectedCreditorIndex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.payment_creditor_menu, menu);
        this.editMenu = menu.findItem(R.id.edit);
        this.deleteMenu = menu.findItem(R.id.delete);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.search);
        searchView = (SearchView)item.getActionView();
        if(searchView != null) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    // Queries can arrive before any list has loaded; with no adapter there is
                    // nothing to filter.
                    if (adapter == null) {
                        return true;
                    }
                    // Any change of query drops the mark, because positions shift when the list is
                    // filtered.
                    adapter.setSelectedPosition(-1);
                    if (TextUtils.isEmpty(newText)) {
                        adapter.setCreditors(fullList);
                        adapter.notifyDataSetChanged();
                    } else {
                        searchList.clear();
                        for (CreditorPayment<?> entry : fullList) {
                            // Names match case-insensitively anywhere in the text, ids only by
                            // exact-case substring; for example, query "ab" matches the name "Abc"
                            // but not an id "AB12".
                            if (entry.getName().toLowerCase().contains(newText.toLowerCase())) {
                                searchList.add(entry);
                            } else if (entry.getCreditorResource().getId().contains(newText)) {
                                searchList.add(entry);
                            }
                        }

                        adapter.setCreditors(searchList);
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
                    // Submitting only clears focus; returning false leaves the SearchView's
                    // default submit handling in place.
                    searchView.clearFocus();
                    return false;
                }
            });
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Edit is consumed without doing anything. Delete only asks the host to confirm, and the
        // actual deletion starts in deleteConfirmed.
        if(id == R.id.edit) {
            return true;
        } else if(id == R.id.delete) {
            callback.onShowConfirmDeletionDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When an adapter already exists, its current list is shown again instead of fetching; only a
     * fragment with no adapter calls doGetCreditors.
     */
    private void getCreditors() {
        if(this.adapter != null) {
            setCreditors(adapter.getCreditors());
        } else {
            doGetCreditors();
        }
    }

    private void doGetCreditors() {
        // isRunning stops a second load while one is in flight; running marks the request started
        // and done calls stopped.
        if(isRunning()) {
            return;
        }

        running();
        showProgressIndicator();
        // fullList may be the adapter's own list, so it is emptied and the adapter notified before
        // the request, keeping the rows in step with the data.
        fullList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (CreditorPaymentType.TRANSFER_DK.equals(CreditorPaymentType.getFrom(getArguments()))) {
            TransferService.getCreditorTransferList(new AbstractResponseListener<CreditorListTransfer[]>(this) {
                @Override
                public void success(CreditorListTransfer[] result) {
                    // Each group's name and creditor id are copied onto each of its payments, so a
                    // group with three payments adds three rows that each carry the creditor
                    // details.
                    if (result != null) {
                        for (CreditorListTransfer creditorListTransfer : result) {
                            for (CreditorPayment<PaymentResourceCreditorAccount> creditor : creditorListTransfer.getPayments()) {
                                creditor.setCreditorName(creditorListTransfer.getName());
                                creditor.setCreditorId(creditorListTransfer.getCreditorId());
                                fullList.add(creditor);
                            }
                        }
                        // fullList itself is passed, so later clears and additions reach the
                        // adapter.
                        setCreditors(fullList);
                    }
                }

                @Override
                public void done() {
                    stopped();
                    hideProgressIndicator();
                }
            });
        } else if (CreditorPaymentType.PAYMENTCARD.equals(CreditorPaymentType.getFrom(getArguments()))) {
            TransferService.getCreditorPaymentCardList(new AbstractResponseListener<CreditorListPaymentCard[]>(this) {
                @Override
                public void success(CreditorListPaymentCard[] result) {
                    if (result != null) {
                        for (CreditorListPaymentCard creditorListPaymentCard : result) {
                            // Same flattening as the transfer branch, for payment-card resources.
                            for (CreditorPayment<PaymentResourceCreditorPaymentCard> creditor : creditorListPaymentCard.getPayments()) {
                                creditor.setCreditorName(creditorListPaymentCard.getName());
                                creditor.setCreditorId(creditorListPaymentCard.getCreditorId());
                                fullList.add(creditor);
                            }
                        }
                        setCreditors(fullList);
                    }
                }

                @Override
                public void done() {
                    stopped();
                    hideProgressIndicator();
                }
            });
        } else {
            Log.e(TAG, "Unknown CreditorPaymentType, or Fragment called with null");
        }
    }

    /**
     * Creates the adapter lazily and reattaches it on each call. ListView shows the empty view
     * whenever the adapter has no rows.
     */
    private void setCreditors(List<CreditorPayment<?>> creditors) {
        if (adapter == null) {
            adapter = new CreditorListAdapter();
        }
        adapter.setCreditors(creditors);
        listView.setAdapter(adapter);
        View emptyView = getView().findViewById(R.id.empty_list_view);
        listView.setEmptyView(emptyView);
    }

    private void onCreditorSeleted(CreditorPayment<?> creditor) {
        callback.onCreditorSelected(creditor);
    }


    /**
     * Lets the host use Back to clear a mark first. Returns true when a mark was cleared and false
     * when Back should proceed normally.
     */
    public boolean onBackPressed() {
        if(adapter.getSelectedPosition() != -1) {
            adapter.setSelectedPosition(-1);
            adapter.notifyDataSetInvalidated();
            return true;
        }
        return false;
    }

    /**
     * Disabling the list while a delete runs stops taps from changing the mark mid-request.
     */
    private void updating(final boolean updating) {
        this.updating = updating;
        listView.setEnabled(!updating);
    }

    /**
     * Must be called while a row is marked: the item is looked up at the adapter's
     * selectedPosition, and with no mark getItem(-1) throws.
     */
    public void deleteConfirmed() {
        updating(true);
        delete(adapter.getItem(adapter.getSelectedPosition()));
        // No action mode is started for the selection, so the selection ends here.
        adapter.setSelectedPosition(-1);
        adapter.notifyDataSetInvalidated();
        if(this.actionMode != null) {
            this.actionMode.finish();
        }
    }

    private void delete(CreditorPayment<?> creditor) {
        // If another request is running, this delete is dropped and the list is enabled again.
        if(isRunning()) {
            updating(false);
            return;
        }

        showProgressIndicator();

        running();
        TransferService.deleteCreditorPayment(new AbstractResponseListener<StatusMessage>(this) {
            // Records the outcome for done, which does the cleanup and reloads only when success
            // ran.
            boolean success = false;
            @Override
            public void success(StatusMessage result) {
                DefaultToast.showShortToast(R.string.creditors_deleted_label);
                success = true;
            }

            @Override
            public void done() {
                stopped();
                updating(false);
                hideProgressIndicator();
                if(success) {
                    // Uses doGetCreditors rather than getCreditors, so the list is fetched again
                    // instead of being reshown from the adapter.
                    doGetCreditors();
                }
            }
        }, creditor);
    }

    /**
     * Displays whichever list it is given, the full list or the search hits, and holds the single
     * marked position, -1 for none.
     */
    private class CreditorListAdapter extends BaseAdapter {
        private List<CreditorPayment<?>> creditors;
        private int selectedPosition = -1;

        public List<CreditorPayment<?>> getCreditors() {
            return creditors;
        }

        public void setCreditors(List<CreditorPayment<?>> creditors) {
            this.creditors = creditors;
            notifyDataSetChanged();
        }

        // Used for the highlighting or not of the selected creditor
        public void setSelectedPosition(int newPosition) {
            // Keeps the delete menu item visible exactly while a position is marked.
            selectedPosition = newPosition;
            if(newPosition != -1) {
                CreditorListFragment.this.showActionsToolbar(true);
            } else {
                CreditorListFragment.this.showActionsToolbar(false);
            }
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public int getCount() {
            // A null list counts as empty, so the adapter is usable before any creditors are set.
            return getCreditors() == null ? 0 : getCreditors().size();
        }

        public CreditorPayment<?> getItem(int position) {
            return getCreditors().get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so every field below is written on each call, blanks included.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.creditor_listitem, null);
            }

            TextView nameView = ViewHolder.getTextView(convertView, R.id.primaryLeft);
            nameView.setText(getItem(position).getName());

            // Amount is optional; without one, the right text is cleared so a recycled row does
            // not keep another creditor's amount.
            if(getItem(position).getAmount() != null) {
                String amount = getBankConfiguration().formatAmount(getItem(position).getAmount(), true);
                TextView amountView = ViewHolder.getTextView(convertView, R.id.primaryRight);
                amountView.setText(amount);
            } else {
                TextView amountView = ViewHolder.getTextView(convertView, R.id.primaryRight);
                amountView.setText("");
            }

            // Account resources, or any resource when the bank configuration formats payment
            // cards, go through the account formatter; other ids are shown unchanged.
            if (getBankConfiguration().formatTypePaymentCard() || getItem(position).getCreditorResource().getPaymentResourceType().equals(PaymentResourceType.ACCOUNT)) {
                TextView secondaryLeftView = ViewHolder.getTextView(convertView, R.id.secondaryLeft);
                secondaryLeftView.setText(getBankConfiguration().getAccountIdFormatter().formatAccount(getItem(position).getCreditorResource().getId()));
            } else {
                TextView secondaryLeftView = ViewHolder.getTextView(convertView, R.id.secondaryLeft);
                secondaryLeftView.setText(getItem(position).getCreditorResource().getId());
            }

            RadioButton producerRadioButton = (RadioButton) ViewHolder.get(convertView, R.id.radioButton);
            // While any row is marked, every row shows its radio button, checked only at the
            // marked position; with no mark, all buttons are hidden.
            if(this.selectedPosition != -1) {
                producerRadioButton.setVisibility(View.VISIBLE);
                producerRadioButton.setChecked(position == this.selectedPosition);
            } else {
                producerRadioButton.setVisibility(View.GONE);
                producerRadioButton.setChecked(false);
            }

            return convertView;
        }
    }

    @Override
    protected AbstractTaskActivity.Overlay getOverlay() {
        return new AbstractTaskActivity.Overlay() {
            @Override
            public void overlayClosed() {
                setOverlayClosed(true);
            }

            @Override
            public int getResourceId() {
                return R.layout.overlay_creditor;
            }

            @Override
            public boolean onlyShowOnce() {
                return false;
            }
        };
    }
}
