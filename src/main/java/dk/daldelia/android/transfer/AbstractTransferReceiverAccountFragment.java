/*
 * Shows a list from which the user picks the receiver account of a transfer, and greys out the
 * sender account so it cannot also be the receiver. On first creation it fetches the creditable
 * accounts through AccountService. When that request is done it chains a second fetch for
 * shared-agreement accounts, which are merged into the same adapter. Creditor entries can be
 * appended later through setCreditors. The adapter's list is saved in the instance state and
 * rebuilt on recreation, so only the shared-agreement step is repeated. Subclasses supply the
 * selection state and react to each load stage through the abstract hooks. The host activity must
 * implement OnReceiverAccountListener.
 */
package dk.daldelia.android.transfer;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AmountPreferences;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;
import dk.daldelia.android.account.model.SharedAgreementGroup;
import dk.daldelia.android.account.model.SharedAgreementGroups;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.sharedpayment.model.AccountCreditor;
import dk.daldelia.android.sharedpayment.model.Creditor;
import dk.daldelia.android.ui.LoadMoreListView;
import dk.daldelia.android.util.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractTransferReceiverAccountFragment extends AbstractTaskFragment {
    private static final String DATA_ACCOUNTS = AbstractTransferReceiverAccountFragment.class.getName() + ".DATA_ACCOUNTS";
    /**
     * The sender and receiver ids live in the fragment arguments. setSenderAccount rewrites the
     * sender id in place, and isEnabled reads it back for every row.
     */
    static final String DATA_SENDER_ACCOUNT_ID = AbstractTransferReceiverAccountFragment.class.getName() + "DATA_SENDER_ACCOUNT_ID";
    static final String DATA_RECIPIENT_ACCOUNT_ID = AbstractTransferReceiverAccountFragment.class.getName() + "DATA_RECIPENT_ACCOUNT_ID";
    private AccountAdapter mAdapter;
    private LoadMoreListView mListView;

    OnReceiverAccountListener mListener;

    /**
     * The receiver number comes first in the parameter list, but each value is stored under its
     * own key, so order matters only at the call site.
     */
    static Bundle newBundle(String receiverAccountNo, String senderAccountNo) {
        final Bundle bundle = new Bundle();
        bundle.putString(DATA_SENDER_ACCOUNT_ID, senderAccountNo);
        bundle.putString(DATA_RECIPIENT_ACCOUNT_ID, receiverAccountNo);
        return bundle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // OnReceiverAccountListener.
        mListener = (OnReceiverAccountListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListView = (LoadMoreListView) getView().findViewById(android.R.id.list);
        // The checked state of each row is computed in getView from the subclass's selection
        // getters. Once the subclass has recorded the choice, the whole list is redrawn so the old
        // radio button clears and the new one is checked.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Account account = mAdapter.getItem(position);
                onAccountSelected(account);
                mAdapter.notifyDataSetChanged();
            }
        });


        // A non-null adapter here means the fragment instance outlived its view. Only when there
        // is none is the list rebuilt from saved state, through the ArrayList constructor. That
        // constructor leaves sharedAgreementsLoaded false, so the shared-agreement accounts are
        // fetched again.
        if (mAdapter == null && savedInstanceState != null && savedInstanceState.containsKey(DATA_ACCOUNTS)) {
            mAdapter = new AccountAdapter((ArrayList<Account>) savedInstanceState.getSerializable(DATA_ACCOUNTS));
        }

        // When accounts are already present, the main account request is skipped. A repeated
        // shared-agreement fetch is harmless because the adapter skips accounts it already
        // contains.
        if (mAdapter != null) {
            setAdapter(mAdapter);
            if (!mAdapter.isSharedAgreementsLoaded()) {
                fetchSharedAgreementAccounts();
            } else {
                sharedAgreementAccountsLoaded();
            }

        } else {
            fetchAccounts();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fetch started before the pause may still be running, and the progress indicator is
        // shown again so the user sees it.
        if (isRunning()) {
            showProgressIndicator();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // With no adapter nothing is saved, and on recreation onActivityCreated falls through to
        // fetchAccounts.
        if(mAdapter != null) {
            outState.putSerializable(DATA_ACCOUNTS, mAdapter.getAccounts());
        }

    }

    void showLoadmore(int messageResource) {
        mListView.running(messageResource);
    }

    void hideLoadmore() {
        mListView.stopped();
    }

    void loadMoreDone() {
        mListView.done();
    }

    /**
     * Null-checked because this can be called before onActivityCreated has looked up the list
     * view.
     */
    boolean isLoadmoreRunning() {
        return mListView != null && mListView.isRunning();
    }

    private void fetchAccounts() {
        Log.d(AbstractTransferReceiverAccountFragment.class.getSimpleName(), "fetchAccounts start");

        // Prevents a second concurrent accounts request, for example if onActivityCreated runs
        // again while the first is in flight.
        if (isRunning()) {
            return;
        }

        running();
        AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>(this) {
            @Override
            public void success(AccountsResponse response) {
                Log.d(AbstractTransferReceiverAccountFragment.class.getSimpleName(), "fetchAccounts success");
                // A null response gives a null array, which setAccounts turns into an empty
                // adapter, so the list still gets an adapter and accountsLoaded still fires.
                final Account[] accountsFromResponse = getAccountsFromResponse(response);
                setAccounts(accountsFromResponse);
            }

            @Override
            public void done() {
                super.done();
                Log.d(AbstractTransferReceiverAccountFragment.class.getSimpleName(), "fetchAccounts done");
                stopped();
                Log.d(AbstractTransferReceiverAccountFragment.class.getSimpleName(), "fetchAccounts stopped");

                // The shared-agreement fetch is started from done rather than success, so it
                // begins only after stopped() has cleared the main progress state.
                fetchSharedAgreementAccounts();
            }
        });
    }


    private void fetchSharedAgreementAccounts() {
        Log.d(AbstractTransferReceiverAccountFragment.class.getSimpleName(), "fetchSharedAgreementAccounts");

        // Uses the load-more footer as the in-flight flag, so overlapping calls from
        // onActivityCreated and fetchAccounts start only one request.
        if (isLoadmoreRunning()) {
            return;
        }

        Log.d(AbstractTransferReceiverAccountFragment.class.getSimpleName(), "fetchSharedAgreementAccounts before start");

        // When the configuration disables shared agreements, an empty merge still sets the
        // adapter's sharedAgreementsLoaded flag. Later recreations then skip this method, and the
        // subclass is told loading is finished.
        if (!TransferConfigurationProvider.getTransferConfiguration().isSharedAgreementsAccount()) {

            addSharedAgreementAccounts(new ArrayList<Account>(0));
            sharedAgreementAccountsLoaded();
            return;
        }

        showLoadmore(R.string.account_loadSharesAgreementAccounts_label);

        AccountService.getSharedAgreementAccounts(new AbstractResponseListener<SharedAgreementGroups>(this) {
            @Override
            public void success(SharedAgreementGroups response) {

                // A null response leaves the adapter unflagged, but done still calls
                // sharedAgreementAccountsLoaded.
                if (response != null) {
                    List<Account> result = new ArrayList<Account>();
                    SharedAgreementGroup[] sharedAgreementGroupList = response.getSharedAgreementGroupList();
                    // Every group's accounts are flattened into one list. An account that appears
                    // in two groups is added only once, because the adapter checks contains before
                    // adding.
                    for (SharedAgreementGroup sharedAgreementGroup : sharedAgreementGroupList) {
                        result.addAll(Arrays.asList(sharedAgreementGroup.getAccountModelList()));
                    }
                    addSharedAgreementAccounts(result);
                }
            }

            @Override
            public void done() {
                super.done();
                hideLoadmore();
                sharedAgreementAccountsLoaded();
            }
        });
    }

    Account[] getAccountsFromResponse(AccountsResponse response) {
        Account[] accountsFromResponse;
        // Only the creditable accounts of the response are offered as receivers.
        accountsFromResponse = response != null ? response.getAllCreditableAccounts() : null;
        return accountsFromResponse;
    }

    private void setAccounts(Account[] accounts) {
        setAdapter(new AccountAdapter(accounts != null ? accounts : new Account[0]));
    }

    private void addSharedAgreementAccounts(List<Account> accounts) {
        if (mAdapter != null) {
            mAdapter.addSharedAgreementAccounts(accounts);
        }
    }

    /**
     * Requires mListView, so it is only valid after onActivityCreated. Each call replaces any
     * previous adapter and its merged entries, then notifies the subclass.
     */
    void setAdapter(AccountAdapter adapter) {
        LoadMoreListView listView = mListView;
        mAdapter = adapter;
        listView.setAdapter(mAdapter);
        accountsLoaded();

    }

    String getSenderAccountNo() {
        return getArguments().getString(DATA_SENDER_ACCOUNT_ID);
    }

    @Override
    protected void running() {
        super.running();
        showProgressIndicator();
    }

    @Override
    protected void stopped() {
        super.stopped();
        hideProgressIndicator();
    }

    void setSenderAccount(String mSenderAccountId) {
        // Writes into the arguments bundle so the new sender survives recreation. Redrawing the
        // list moves the disabled overlay to the new sender row.
        getArguments().putString(DATA_SENDER_ACCOUNT_ID, mSenderAccountId);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    AccountAdapter getAccountAdapter() {
        return mAdapter;
    }

    /**
     * Dereferences mAdapter directly, so it must be called after accounts have been loaded, which
     * creditorsLoaded can check.
     */
    void setCreditors(Creditor<PaymentResourceCreditorAccount>[] creditors) {
        mAdapter.setCreditors(creditors);
    }

    boolean creditorsLoaded() {
        return mAdapter != null && mAdapter.isCreditorsLoaded();
    }

    abstract void accountsLoaded();

    abstract String getCreditorName();

    abstract String getSelectedAccountId();

    abstract void onAccountSelected(Account account);

    abstract void sharedAgreementAccountsLoaded();

    /**
     * Holds one list that grows in stages: creditable accounts, then shared-agreement accounts,
     * then creditor entries. Flags record which stages have run.
     */
    class AccountAdapter extends BaseAdapter {
        private final ArrayList<Account> accounts;
        private AmountPreferences amountPreferences;
        private boolean sharedAgreementsLoaded;
        private Drawable disabledForeground;
        private boolean creditorsLoaded;
        private int accountBackgroundColor;
        private int creditorBackgroundColor;

        AccountAdapter(Account[] accounts) {
            this.accounts = new ArrayList<Account>();
            // Copies the array into a new list, so later additions never touch the caller's array.
            this.accounts.addAll(Arrays.asList(accounts));
            // Creditor rows are tinted with the base colour at 0.2 alpha, which sets them apart
            // from the transparent account rows.
            creditorBackgroundColor = ColorUtils.adjustAlpha(ColorUtils.getBaseColor(getActivity()), 0.2F);
            accountBackgroundColor = getResources().getColor(android.R.color.transparent);

            disabledForeground = new ColorDrawable(0xAADDDDDD);
            amountPreferences = AccountConfigurationProvider.getInstance().getAmountPreferences();
        }

        AccountAdapter(ArrayList<Account> accounts) {
            // Adopts the restored list directly instead of copying it. The same list object is
            // what getAccounts hands back for saving.
            this.accounts = accounts;
            creditorBackgroundColor = ColorUtils.adjustAlpha(ColorUtils.getBaseColor(getActivity()), 0.2F);
            accountBackgroundColor = getResources().getColor(android.R.color.transparent);

            disabledForeground = new ColorDrawable(0xAADDDDDD);
            amountPreferences = AccountConfigurationProvider.getInstance().getAmountPreferences();
        }

        void addSharedAgreementAccounts(List<Account> accounts) {

            for (Account account : accounts) {
                // Relies on Account equality to skip entries already present, for example after a
                // restore followed by a second shared-agreement fetch.
                if (!this.accounts.contains(account)) {
                    this.accounts.add(account);
                }
            }
            sharedAgreementsLoaded = true;
            notifyDataSetChanged();
        }

        void setCreditors(Creditor<PaymentResourceCreditorAccount>[] creditors) {

            for (Creditor<PaymentResourceCreditorAccount> creditor : creditors) {
                for (CreditorPayment<PaymentResourceCreditorAccount> creditorPayment : creditor.getPayments()) {

                    // If the payment description is empty or equals the creditor name, the name is
                    // used alone. Otherwise both are shown, so a creditor "Rent" with a payment
                    // described "Flat 2" becomes "Rent (Flat 2)".
                    String creditorName = creditor.getName().equals(creditorPayment.getDescription()) || TextUtils.isEmpty(creditorPayment.getDescription()) ?
                            creditor.getName() :
                            String.format("%s (%s)", creditor.getName(), creditorPayment.getDescription());

                    // Each creditor payment becomes its own pseudo-account, keyed by the creditor
                    // resource id. The other text fields are left empty.
                    final AccountCreditor account = new AccountCreditor(creditorPayment.getCreditorResource().getId(), creditorName, "", "", "", "");

                    // Creditor entries go after all accounts, with no duplicate check.
                    this.accounts.add(account);
                }
            }
            this.creditorsLoaded = true;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return accounts == null ? 0 : accounts.size();
        }

        @Override
        public Account getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are unused. Click handling and selection work by position and account id.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.wizard_select_two_lines_item, parent, false);
            }

            final Account account = getItem(position);

            final RadioButton selected = ViewHolder.get(convertView, R.id.selected);
            final boolean isCreditor = account instanceof AccountCreditor;
            // A creditor row is checked when its name matches the chosen creditor name. An account
            // row is checked only when no creditor name is set and its id equals the selected id.
            // For example, with creditor "Rent" chosen, no plain account row shows as checked even
            // if its id matches.
            if (isCreditor) {
                selected.setChecked(account.getOwnName().equals(getCreditorName()));
            } else {
                selected.setChecked(TextUtils.isEmpty(getCreditorName()) && account.getId().equals(getSelectedAccountId()));
            }

            ViewHolder.getTextView(convertView, R.id.primaryLeft).setText(account.getOwnName());
            ViewHolder.getTextView(convertView, R.id.secondaryLeft).setText(account.getFormattedId());
            if (isCreditor) {
                ViewHolder.getTextView(convertView, R.id.primaryRight).setText(R.string.transfer_creditors_action);
                // Creditor rows show an action label and the formatted currency in place of the
                // balances shown for real accounts.
                ViewHolder.getTextView(convertView, R.id.secondaryRight).setText(getBankConfiguration().formatAmountCurrency(account.getCurrency()));
                convertView.setBackgroundColor(creditorBackgroundColor);
            } else {
                ViewHolder.getTextView(convertView, R.id.primaryRight).setText(amountPreferences.getPrimaryAmountText(account));
                ViewHolder.getTextView(convertView, R.id.secondaryRight).setText(amountPreferences.getSecondaryAmountText(account));
                convertView.setBackgroundColor(accountBackgroundColor);
            }


            boolean isEnabled = isEnabled(position);
            FrameLayout frame = ViewHolder.get(convertView, R.id.wizard_select_frame);
            // The foreground is set on every call, including null for enabled rows, because
            // recycled views may still carry the overlay from a disabled row.
            frame.setForeground(isEnabled ? null : disabledForeground);
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // A row is disabled exactly when its id equals the current sender account number, so a
            // transfer cannot go to the account it is paid from.
            return !getItem(position).getId().equals(getSenderAccountNo());
        }

        ArrayList<Account> getAccounts() {
            return accounts;
        }

        boolean isSharedAgreementsLoaded() {
            return sharedAgreementsLoaded;
        }

        boolean isCreditorsLoaded() {
            return creditorsLoaded;
        }
    }

    /**
     * The host receives either a final selection, which also carries a creditor name, or a plain
     * change of receiver account number.
     */
    public interface OnReceiverAccountListener {

        void onReceiverAccountSelected(String accountNo, String creditorName);

        void onReceiverAccountChanged(String accountNo);
    }
}
