/*
 * Lets the user choose a payment receiver's account number, either by typing digits on an
 * on-screen numeric keyboard or by tapping a creditor in a list that a background task loads. The
 * typed number lives in one StringBuilder. The keypad listener, the delete button, the inner-text
 * listener and the list click handler each edit it and then call changed(), which refreshes the
 * keyboard state, the primary button and the shown text. Loaded payment cards are flattened into
 * fullList, and search text from the host's search bar filters that into searchList, which the
 * adapter shows in its place. The host activity must implement both Callback and
 * EditDoneInterface, because onAttach casts it to each.
 */
package dk.daldelia.android.sharedpayment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.sharedpayment.model.AccountCreditor;
import dk.daldelia.android.sharedpayment.model.CreditorListPaymentCard;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.ui.AccountNumberCopyPasteTextView;
import dk.daldelia.android.ui.TextViewWithCopyPaste;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a task with no input (Void) that yields CreditorListPaymentCard arrays, and receives the
 * host's search bar text through the query listener methods.
 */
public class PaymentReceiverAccountFragment extends TaskManagerFragment<Void, CreditorListPaymentCard[]> implements SearchView.OnQueryTextListener {
    /**
     * Implemented by the host activity, which onAttach casts to this type.
     */
    public interface Callback {
        /**
         * Gets null while the number is shorter than the configured length or was cleared. The
         * delete button passes the raw text once the number is valid, while a key press passes the
         * API-formatted form.
         */
        void onToAccountChanged(String accountNo);

        /**
         * Called with a tapped row's fields, or by the primary key with whatever fields are
         * currently stored.
         */
        void onToAccountSelected(String accountNo, String creditorName, String creditorNameShort, String kid, String creditorMessage, String debtorMessage);

        /***
         * Callback function to register the listener for the search query text.
         */
        void setOnQueryTextListener(SearchView.OnQueryTextListener listener);

        /***
         * Callback function to clear the searchbar text.
         */
        void clearSearchBar();

        /***
         * Callback function to enable/disable the searchbar from parent activity.
         */
        void enableSearchBar(boolean isVisible);
    }

    private AccountNumberCopyPasteTextView accountTextView;

    private NumericKeyboard keyboard = null;

    /**
     * Argument keys are prefixed with the class name.
     */
    private static final String DATA_CREDITOR_NAME = PaymentReceiverAccountFragment.class.getName() + ".CreditorName";
    private static final String DATA_ACCOUNT_NO = PaymentReceiverAccountFragment.class.getName() + ".AccountNo";
    private EditDoneInterface doneListener;
    /**
     * Edited in place by the key, delete and inner-text handlers, and replaced with a new builder
     * by list selection and refreshData.
     */
    private StringBuilder accountNo;
    /**
     * Holds a row's own name after list selection and is set to null by every manual edit. Rows
     * are checked by comparing against it, so a typed number checks no row.
     */
    private String creditorName;
    /**
     * Set only when a list row is chosen, and passed on unchanged when the primary key is pressed.
     */
    private String creditorNameShort, kid, creditorMessage, debtorMessage;
    private Callback listener;
    private CreditorAdapter adapter;

    /**
     * fullList keeps every loaded creditor payment. searchList is a reused buffer that is cleared
     * and refilled for each non-empty query.
     */
    private List<AccountCreditor> fullList = new ArrayList<AccountCreditor>();
    private List<AccountCreditor> searchList = new ArrayList<AccountCreditor>();

    /**
     * Receives text that the account view sets on itself, such as pasted text, and copies it into
     * accountNo.
     */
    private final TextViewWithCopyPaste.OnInnerTextChangedListener mOnInnerTextChangedListener = new TextViewWithCopyPaste.OnInnerTextChangedListener() {
        @Override
        public void textChanged(String text) {
            // Truncate the account number to the maximum account length.
            String subscriberNumber = text.length() > getMaxLength() ? text.substring(0, getMaxLength()) : text;
            // The same builder is cleared and refilled rather than replaced. With a configured
            // length of 11, a 14-character text keeps only its first 11 characters.
            accountNo.delete(0, accountNo.length());
            accountNo.append(subscriberNumber);
            // Refreshes the keyboard, the primary button and the shown text. No Callback method is
            // called from here.
            changed();
        }

        @Override
        public void textPasted(String text) {
            // Do nothing.
        }
    };

    /**
     * Packs the account number and creditor name under the class-prefixed keys.
     */
    protected static Bundle newArgs(String accountNo, String creditorName) {
        Bundle bundle = new Bundle();
        bundle.putString(DATA_ACCOUNT_NO, accountNo);
        bundle.putString(DATA_CREDITOR_NAME, creditorName);
        return bundle;
}

    /**
     * Formats a non-empty account number with the configured formatter and strips its dots. A null
     * or empty number is stored as "". If the formatter returns null, null is stored, and
     * onActivityCreated turns that into an empty builder.
     */
    public static PaymentReceiverAccountFragment newInstance(String accountNo, String creditorName) {
        PaymentReceiverAccountFragment fragment = new PaymentReceiverAccountFragment();
        String formattedAccountNo = null;
        if (!TextUtils.isEmpty(accountNo)) {
            formattedAccountNo = MobilebankConfiguration.getInstance().getAccountIdFormatter().formatAccount(accountNo);
            if (formattedAccountNo != null) {
                // We don't want any dots.
                formattedAccountNo = formattedAccountNo.replaceAll("\\.", "");
            }
        }
        fragment.setArguments(newArgs(!TextUtils.isEmpty(accountNo) ? formattedAccountNo : "", creditorName));

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException if the activity lacks either interface.
        doneListener = (EditDoneInterface) activity;
        this.listener = (Callback) activity;
        // Without this registration the search bar text never reaches onQueryTextChange or
        // onQueryTextSubmit.
        listener.setOnQueryTextListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_account, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments are read only when no value exists yet, so a value set earlier by refreshData,
        // or kept from an earlier view, takes precedence.
        if (accountNo == null) {
            accountNo = new StringBuilder(TextUtils.isEmpty(getArguments().getString(DATA_ACCOUNT_NO)) ? "" : getArguments().getString(DATA_ACCOUNT_NO));
        }

        if (creditorName == null) {
            creditorName = getArguments().getString(DATA_CREDITOR_NAME);
        }

        // Setting up copy menu on long press for account number.
        accountTextView = (AccountNumberCopyPasteTextView) getView().findViewById(R.id.account);
        accountTextView.setOnInnerTextChangedListener(mOnInnerTextChangedListener);
        // Long press opens the copy/paste menu built in onCreateContextMenu.
        registerForContextMenu(accountTextView);

        keyboard = (NumericKeyboard) getView().findViewById(R.id.numericKeyboard);
        keyboard.setListener(new NumericPadListener());

        getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the last digit, so "12345" becomes "1234". It also drops the creditor
                // selection, so no row stays checked.
                if (accountNo.length() != 0) {
                    accountNo.deleteCharAt(accountNo.length() - 1);
                    creditorName = null;
                    listener.onToAccountChanged(isValid() ? accountNo.toString() : null);
                    changed();
                }
            }
        });
        // Clears the whole number. Returning true consumes the long press.
        getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (accountNo.length() != 0) {
                    accountNo.delete(0, accountNo.length());
                    creditorName = null;
                    listener.onToAccountChanged(null);
                    changed();
                }
                return true;
            }
        });
        // The expand button and the account text both toggle the keyboard between visible and
        // gone.
        getView().findViewById(R.id.expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keyboard.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                } else {
                    showKeyboard();
                }
            }
        });
        getView().findViewById(R.id.account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keyboard.getVisibility() == View.VISIBLE){
                    hideKeyboard();
                }else{
                    showKeyboard();
                }
            }
        });
        ListView creditorList = (ListView) getView().findViewById(android.R.id.list);
        creditorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows without an id are ignored.
                String newAccountNo = (adapter.getItem(position)).getId();
                if(newAccountNo == null){
                    return;
                }
                // Tapping the row that already matches the current number does nothing.
                if (!newAccountNo.equals(accountNo.toString())) {
                    accountNo = new StringBuilder(newAccountNo);
                    AccountCreditor creditor = adapter.getItem(position);
                    // The assignments inside the arguments both store each creditor field and pass
                    // it to the callback.
                    listener.onToAccountSelected(accountNo.toString(),
                            creditorName = creditor.getOwnName(),
                            creditorNameShort = creditor.getCreditorName(),
                            kid = creditor.getKid(),
                            creditorMessage = creditor.getCreditorMessage(),
                            debtorMessage = creditor.getDebtorMessage());
                    changed();
                }
            }
        });

        // The adapter outlives the view, so after the view is recreated it is attached to the new
        // ListView.
        if (adapter != null) {
            setAdapter(adapter);
        }
        // First refresh of the keyboard and the text, from the number read above.
        changed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the progress indicator again if the load task is still running when the fragment
        // resumes.
        if (isRunning()) {
            showProgressIndicator();
        }
    }

    private void changed() {
        // Both limits use the configured length. With a length of 11, digit keys stay enabled up
        // to 10 digits, and at 11 they are disabled and the primary button is enabled.
        keyboard.enableNumericKeys(accountNo.length() < getBankConfiguration().getAccountIdFormatter().getLength());
        keyboard.getPrimaryButton().setEnabled(isValid());

        String textToUpdate = accountNo.toString();
        accountTextView.updateInnerText(textToUpdate);
        accountTextView.updateTextView();

        if (adapter != null) {
            // Redraws the rows so their radio buttons follow the current creditorName.
            adapter.notifyDataSetChanged();
        }
    }

    private void setAdapter(CreditorAdapter adapter) {
        ((ListView) getView().findViewById(android.R.id.list)).setAdapter(adapter);
        // With no creditors there is nothing to pick, so the keyboard is opened for typing.
        if (adapter.creditors.size() == 0) {
            showKeyboard();
        }
    }

    private boolean isValid() {
        // Valid once the number reaches the configured length.
        return accountNo.length() >= getBankConfiguration().getAccountIdFormatter().getLength();
    }

    @Override
    protected TaskProvider<Void, CreditorListPaymentCard[]> getTaskProvider() {
        return new TaskProvider<Void, CreditorListPaymentCard[]>() {
            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, CreditorListPaymentCard[]> loadData(final AbstractResponseListener<CreditorListPaymentCard[]> listener) {
                // Forwards each response callback unchanged to the task manager's listener, with
                // this fragment passed to the wrapper.
                return TransferService.getCreditorPaymentCardList(new AbstractResponseListener<CreditorListPaymentCard[]>(PaymentReceiverAccountFragment.this) {

                    @Override
                    public void success(CreditorListPaymentCard[] payload) {
                        listener.success(payload);
                    }

                    @Override
                    public void done() {
                        listener.done();
                    }

                    @Override
                    public void cancel() {
                        listener.cancel();
                    }

                    @Override
                    public void error(NetworkError error, CreditorListPaymentCard[] entries) {
                        listener.error(error, entries);
                    }
                });
            }

            @Override
            public void dataLoaded(CreditorListPaymentCard[] entries) {
                // Builds one AccountCreditor per payment of each creditor. A creditor "Alpha" with
                // payment description "Rent" shows as "Alpha (Rent)". An empty description, or one
                // equal to the name, shows just "Alpha".
                for (CreditorListPaymentCard creditor : entries) {
                    for (CreditorPayment<PaymentResourceCreditorPaymentCard> payment : creditor.getPayments()) {
                        String resultName = creditor.getName();
                        if (!creditor.getName().equals(payment.getDescription()) && !TextUtils.isEmpty(payment.getDescription())) {
                            resultName = String.format("%s (%s)", creditor.getName(), payment.getDescription());
                        }

                        // Arguments in order: creditor resource id, display name, creditor name,
                        // debtor identifier used as kid, creditor message, debtor message.
                        AccountCreditor account = new AccountCreditor(payment.getCreditorResource().getId(),
                                resultName, creditor.getName(), payment.getCreditorResource().getDebtorIdentifier(), payment.getCreditorResource().getMessage(), payment.getDebtorResource().getMessage());
                        fullList.add(account);
                    }
                }

                // Creating the adapter also makes isLoaded return true.
                adapter = new CreditorAdapter(fullList);
                setAdapter(adapter);
            }
        };
    }

    @Override
    protected boolean isLoaded() {
        // Loaded once dataLoaded has built an adapter.
        return adapter != null;
    }

    /**
     * Shows whichever list it currently holds, either fullList or the filtered searchList.
     */
    private class CreditorAdapter extends BaseAdapter {
        private List<AccountCreditor> creditors;

        CreditorAdapter(List<AccountCreditor> creditors) {
            this.creditors = creditors;
        }

        /**
         * Only swaps the list. Callers call notifyDataSetChanged afterwards.
         */
        public void setData(List<AccountCreditor> newData) {
            this.creditors = newData;
        }

        @Override
        public int getCount() {
            return creditors == null ? 0 : creditors.size();
        }

        @Override
        public AccountCreditor getItem(int position) {
            // Positions refer to the list currently shown, so during a search a tapped row reads
            // from searchList.
            return creditors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItem;
            // Reuses a recycled row view when the list offers one, and inflates a new one
            // otherwise.
            if (convertView == null) {
                listItem = getActivity().getLayoutInflater().inflate(R.layout.wizard_select_two_lines_item, parent, false);
            } else {
                listItem = convertView;
            }
            AccountCreditor creditor = getItem(position);
            RadioButton providerSelectedCheckRadioButton = ViewHolder.get(listItem, R.id.selected);
            // A row is checked when its own name equals the stored creditorName.
            providerSelectedCheckRadioButton.setChecked(creditor.getOwnName().equals(creditorName));

            TextView providerNameTextView = ViewHolder.getTextView(listItem, R.id.primaryLeft);
            providerNameTextView.setText(creditor.getOwnName());
            TextView typeTextView = ViewHolder.getTextView(listItem, R.id.primaryRight);
            typeTextView.setText(R.string.payment_creditors_action);
            TextView creditorIdNoTextView = ViewHolder.getTextView(listItem, R.id.secondaryLeft);
            // The creditor id is shown through the configured account formatter.
            creditorIdNoTextView.setText(getBankConfiguration().getAccountIdFormatter().formatAccount(creditor.getId()));
            return listItem;
        }
    }

    /**
     * The expand icon shows the opposite state from the keyboard's: the expand icon while it is
     * open and the collapse icon while it is gone.
     */
    private void showKeyboard() {
        ((ImageButton) getView().findViewById(R.id.expand)).setImageResource(R.drawable.ic_navigation_expand);
        keyboard.setVisibility(View.VISIBLE);
    }

    private void hideKeyboard() {
        ((ImageButton) getView().findViewById(R.id.expand)).setImageResource(R.drawable.ic_navigation_collapse);
        keyboard.setVisibility(View.GONE);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only clears the search bar. Returning true marks the submit as handled.
        listener.clearSearchBar();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter != null) {
            // An empty query restores the full list and returns false.
            if (TextUtils.isEmpty(newText)) {
                adapter.setData(fullList);
                adapter.notifyDataSetChanged();
                return false;
            }

            searchList.clear();

            // Name matching ignores case. Id matching uses the raw text and is case-sensitive, so
            // "al" matches "Alpha", and "234" matches id "12345".
            String query = newText.toLowerCase();

            for (AccountCreditor creditor : fullList) {
                if (creditor.getOwnName().toLowerCase().contains(query)) {
                    searchList.add(creditor);
                } else if (creditor.getId() != null && creditor.getId().contains(newText)) {
                    searchList.add(creditor);
                }
            }
            adapter.setData(searchList);
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    private class NumericPadListener implements NumericKeyboard.OnNumberPressedListener {
        @Override
        public void onNumericPressed(int number, String value, String extra) {
            // Appends the pressed digit, for example 7, as its decimal text.
            accountNo.append(number);
            creditorName = null;
            changed();
            // Runs after changed(). It passes the API-formatted number once the number is valid,
            // and null before that.
            listener.onToAccountChanged(isValid() ? getBankConfiguration().getAccountIdFormatter().formatAccountIdForApi(accountNo.toString()) : null);
        }

        @Override
        public void onNumericLongPressed(int number, String value, String extra) {
        }

        @Override
        public void onPrimaryPressed() {
            // Confirms the current number together with whatever creditor fields are stored.
            listener.onToAccountSelected(accountNo.toString(), creditorName, creditorNameShort, kid, creditorMessage, debtorMessage);
        }

        @Override
        public void onSecondaryPressed() {
            // The secondary key hands off to the activity's done/next handling.
            doneListener.onEditDoneOrNext();
        }

        @Override
        public void onSecondaryLongPressed() {

        }
    }

    /***
     * Replaces the current account number and creditor name.
     */
    public void refreshData(String accountNo, String creditorName) {
        // Replaces the builder without calling changed(), so the screen shows the new number only
        // at the next changed().
        if (!TextUtils.isEmpty(accountNo)) {
            this.accountNo = new StringBuilder(accountNo);
        } else {
            this.accountNo = new StringBuilder("");
        }
        this.creditorName = creditorName;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the page drops any filter so the full list shows on return.
        if (!isVisibleToUser) {
            onQueryTextChange("");
        }
        // The search bar is only enabled while this page is visible.
        if (listener != null) {
            // listener is null until onAttach, hence the check.
            listener.enableSearchBar(isVisibleToUser);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Records the account view as the one whose menu is open, so onContextItemSelected can
        // check where a choice came from.
        sObjectWithCopyPaste = accountTextView;
        // Adds copy and paste entries in group 1.
        menu.add(1, R.id.action_copy, 0, R.string.app_copy_action);
        menu.add(1, R.id.action_paste, 0, R.string.app_paste_action);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the choice only when the recorded view has the same hash code as this fragment's
        // account view.
        if ((sObjectWithCopyPaste != null && accountTextView != null)
                && (sObjectWithCopyPaste.hashCode() == accountTextView.hashCode())) {

            if (accountTextView != null) {
                return accountTextView.handleAction(item.getItemId());
            }
        }
        // We don't handle anything else so pass it on.
        return super.onContextItemSelected(item);
    }

    /**
     * Used as the paste truncation limit. It is the same configured length that enables keys and
     * validates the number.
     */
    private int getMaxLength() {
        // Account number length from the bank configuration.
        return getBankConfiguration().getAccountIdFormatter().getLength();
    }
}
