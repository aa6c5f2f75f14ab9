/*
 * Base fragment that lists creditable accounts and hands a chosen one to the subclass. On first
 * creation it requests the accounts. When that request finishes, it requests shared-agreement
 * accounts while a footer row sits at the end of the list. Subclasses are told through
 * accountsLoaded and sharedAgreementAccountsLoaded as each stage ends, and may append creditor
 * rows with setCreditors. The AccountAdapter owns the row list; that list and the shared-agreement
 * flag are saved to and restored from instance state. Clicking an account row passes its account
 * to onAccountSelected.
 */
package dk.daldelia.android.sharedpayment.form;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AmountPreferences;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;
import dk.daldelia.android.account.model.SharedAgreementGroup;
import dk.daldelia.android.account.model.SharedAgreementGroups;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFormInputFragment;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.model.AccountCreditor;
import dk.daldelia.android.sharedpayment.model.Creditor;
import dk.daldelia.android.util.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractToAccountFormInputFragment extends AbstractFormInputFragment {

    /**
     * Row kinds returned by getItemViewType; the footer is the loading row and never holds an
     * account.
     */
    private static final int VIEWTYPE_FOOTER = 0;
    private static final int VIEWTYPE_ACCOUNT = 1;
    protected static final String DATA_RECEIVER_ACCOUNT_NO = AbstractToAccountFormInputFragment.class.getName() + "DATA_RECEIVER_ACCOUNT_NO";
    protected static final String DATA_SENDER_ACCOUNT_NO = AbstractToAccountFormInputFragment.class.getName() + "DATA_SENDER_ACCOUNT_NO";
    private static final String DATA_ACCOUNTS = AbstractToAccountFormInputFragment.class.getName() + "DATA_ACCOUNTS";
    private static final String DATA_SHARED_AGREEMENTS_LOADED = AbstractToAccountFormInputFragment.class.getName() + "DATA_SHARED_AGREEMENTS_LOADED";

    private RecyclerView mRecyclerView;
    private AbstractToAccountFormInputFragment.Callback mListener;
    private AccountAdapter mAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement Callback, or this cast throws ClassCastException.
        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.toaccount_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View v = getView();
        mRecyclerView = (RecyclerView) v.findViewById(android.R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        // A non-null adapter means this instance outlived its view, so the existing rows are
        // reattached without fetching again.
        if (mAdapter == null) {
            // The saved list is null when the first fetch had not finished, and then the data is
            // loaded from the server again.
            if (savedInstanceState != null && savedInstanceState.getSerializable(DATA_ACCOUNTS) != null) {
                // load from data
                mRecyclerView.setAdapter(mAdapter = new AccountAdapter((ArrayList<AccountItemViewModel>) savedInstanceState.getSerializable(DATA_ACCOUNTS)));
                mAdapter.sharedAgreementsLoaded = savedInstanceState.getBoolean(DATA_SHARED_AGREEMENTS_LOADED);
                if(mAdapter.isSharedAgreementsLoaded()){
                    sharedAgreementAccountsLoaded();
                } else {
                    // The saved list may still end with the footer row. It must be removed first,
                    // because fetchSharedAgreementAccounts returns early while the last row is a
                    // footer.
                    hideLoadmore();
                    fetchSharedAgreementAccounts();
                }
            } else {
                // load from server
                mRecyclerView.setAdapter(mAdapter = new AccountAdapter(null));
                fetchAccounts();
            }
        } else {
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A request still in flight after a pause gets its progress indicator shown again.
        if (isRunning()) {
            showProgressIndicator();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the live list, including any footer row, which is why restore removes footers.
        outState.putSerializable(DATA_ACCOUNTS, mAdapter.getListItems());
        outState.putBoolean(DATA_SHARED_AGREEMENTS_LOADED, mAdapter.isSharedAgreementsLoaded());
    }

    @Override
    public int getTitle() {
        return R.string.accounts_title;
    }

    void showLoadmore(final int text) {
        // Adds a footer row with the resolved text and no account. isLoadmoreRunning treats a
        // trailing footer as a fetch in progress.
        mAdapter.list.add(new AccountItemViewModel(VIEWTYPE_FOOTER, null, getResources().getString(text)));
    }

    void hideLoadmore() {
        // This is the adapter's own list, not a copy, so removals change the displayed rows
        // directly.
        final List<AccountItemViewModel> copy = getAccountAdapter().list;
        for (int a = 0; a < copy.size(); a++) {
            final AccountItemViewModel temp = copy.get(a);
            if (temp.getViewType() == VIEWTYPE_FOOTER) {
                getAccountAdapter().list.remove(a);
                getAccountAdapter().notifyItemRangeRemoved(a, 1);
            }
        }

    }

    protected boolean isLoadmoreRunning() {
        if (getAccountAdapter() == null) {
            return false;
        }

        // Only the last row is checked, since showLoadmore always appends the footer at the end.
        final ArrayList<AccountItemViewModel> copy = getAccountAdapter().list;
        if (copy != null && !copy.isEmpty()) {
            final AccountItemViewModel last = copy.get(copy.size() - 1);
            if (last != null && last.getViewType() == VIEWTYPE_FOOTER) {
                return true;
            }
        }

        return false;
    }

    private void fetchAccounts() {
        // Guards against a second concurrent request; running() and stopped() bracket the call.
        if (isRunning()) {
            return;
        }

        running();
        AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>(this) {

            @Override
            public void success(AccountsResponse result) {
                refreshView(getAccountsFromResponse(result));
            }

            @Override
            public void done() {
                super.done();
                stopped();
                hideProgressIndicator();
                // Makes sure the list is non-null before shared accounts are added, because
                // addSharedAgreementAccounts calls contains and add on it.
                if (mAdapter.list == null) {
                    mAdapter.list = new ArrayList<>();
                }
                // Shared-agreement accounts are only requested after the first request completes,
                // so they are appended after the creditable accounts.
                fetchSharedAgreementAccounts();
            }
        });
    }

    private void fetchSharedAgreementAccounts() {
        if (isLoadmoreRunning()) {
            return;
        }
        
        // When shared agreements are not configured, an empty addition still sets the loaded flag
        // and refreshes the list before the subclass is told.
        if (!AccountConfigurationProvider.getInstance().isSharedAgreementsAccount()){
            addSharedAgreementAccounts(new ArrayList<Account>(0));
            sharedAgreementAccountsLoaded();
            return;
        }

        showLoadmore(R.string.account_loadSharesAgreementAccounts_label);

        AccountService.getSharedAgreementAccounts(new AbstractResponseListener<SharedAgreementGroups>(this) {
            @Override
            public void success(final SharedAgreementGroups result) {
                //add shared accounts
                if (result != null) {
                    final ArrayList<Account> sharedAgreementAccounts = new ArrayList<>();
                    // Flattens every group's accounts into one list in group order.
                    for (final SharedAgreementGroup group : result.getSharedAgreementGroupList()) {
                        sharedAgreementAccounts.addAll(Arrays.asList(group.getAccountModelList()));
                    }

                    addSharedAgreementAccounts(sharedAgreementAccounts);
                }
            }

            @Override
            public void done() {
                super.done();
                // The footer is removed and the subclass is told in done(), whether or not success
                // produced accounts.
                hideLoadmore();
                sharedAgreementAccountsLoaded();
            }
        });

    }

    AccountImpl[] getAccountsFromResponse(final AccountsResponse result) {
        // A null response gives null, which refreshView shows as an empty list.
        return result != null ? result.getAllCreditableAccounts() : null;
    }

    abstract void sharedAgreementAccountsLoaded();

    private void addSharedAgreementAccounts(final ArrayList<Account> accounts) {
        mAdapter.addSharedAgreementAccounts(accounts);
    }

    abstract void accountsLoaded();

    protected String getSenderAccountNo() {
        final Bundle args = getArguments();
        // Requires the fragment arguments to be set; the sender's number comes from them.
        return args.getString(DATA_SENDER_ACCOUNT_NO);
    }

    protected AccountAdapter getAccountAdapter() {
        return mAdapter;
    }

    void setCreditors(final Creditor<PaymentResourceCreditorAccount>[] creditors) {
        mAdapter.setCreditors(creditors);
    }

    boolean creditorsLoaded() {
        return mAdapter.isCreditorsLoaded();
    }

    abstract String getSelectedAccountId();

    abstract String getmCreditorName();

    protected AbstractToAccountFormInputFragment.Callback getListener() {
        return mListener;
    }

    /**
     * Replaces the whole list, discarding any footer or creditor rows already present, then
     * notifies the subclass.
     */
    private void refreshView(final Account[] list) {
        mAdapter.list = new ArrayList<>();
        if (list != null) {
            for (final Account elm : list) {
                mAdapter.list.add(new AccountItemViewModel(VIEWTYPE_ACCOUNT, elm));
            }
        }

        mAdapter.notifyDataSetChanged();
        accountsLoaded();
    }

    abstract void onAccountSelected(final Account account);

    protected class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private AmountPreferences amountPreferences;
        private ArrayList<AccountItemViewModel> list;
        private int creditorBackgroundColor;
        private int accountBackgroundColor;
        private Drawable disabledForeground;
        private boolean sharedAgreementsLoaded;
        private boolean creditorsLoaded;

        public AccountAdapter(ArrayList<AccountItemViewModel> list) {
            amountPreferences = AccountConfigurationProvider.getInstance().getAmountPreferences();
            // Creditor rows get the base color at 0.2 alpha; account rows stay transparent.
            creditorBackgroundColor = ColorUtils.adjustAlpha(ColorUtils.getBaseColor(getActivity()), 0.2f);
            accountBackgroundColor = ContextCompat.getColor(getContext(), android.R.color.transparent);
            // Foreground drawn over the sender's own account row.
            disabledForeground = new ColorDrawable(0xAADDDDDD);
            this.list = list;
        }

        void addSharedAgreementAccounts(final ArrayList<Account> sharedAgreementAccounts) {
            for (final Account acc : sharedAgreementAccounts) {
                final AccountItemViewModel model = new AccountItemViewModel(VIEWTYPE_ACCOUNT, acc);
                // contains compares with AccountItemViewModel.equals.
                if (!list.contains(model)) {
                    list.add(model);
                }
            }

            sharedAgreementsLoaded = true;
            notifyDataSetChanged();
        }

        void setCreditors(final Creditor<PaymentResourceCreditorAccount>[] creditors) {
            // Adds one row per payment of each creditor, appended after the existing rows.
            for (final Creditor<PaymentResourceCreditorAccount> creditor : creditors) {
                for (final CreditorPayment<PaymentResourceCreditorAccount> payment : creditor.getPayments()) {
                    String name = creditor.getName();
                    // Example: creditor "Alpha" with payment description "Rent" is labelled "Alpha
                    // (Rent)". An empty description, or one equal to the name, keeps just "Alpha".
                    if (!name.equals(payment.getDescription()) && !TextUtils.isEmpty(payment.getDescription())) {
                        name = String.format("%s (%s)", creditor.getName(), payment.getDescription());
                    }

                    // Only the creditor resource id and label are set; the other fields are empty
                    // strings.
                    final AccountCreditor accountCreditor = new AccountCreditor(payment.getCreditorResource().getId(), name, "", "", "", "");
                    list.add(new AccountItemViewModel(VIEWTYPE_ACCOUNT, accountCreditor));
                }
            }

            creditorsLoaded = true;
            notifyDataSetChanged();
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = null;
            switch (viewType) {
                case VIEWTYPE_FOOTER:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.load_more_footer, parent, false);
                    return new ViewHolderFooter(v);
                case VIEWTYPE_ACCOUNT:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_item_account, parent, false);
                    return new ViewHolderAccount(v);
            }

            // Any unknown view type yields no holder.
            return null;

        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final AccountItemViewModel model = list.get(position);
            // The disabled styling below is set but never cleared, so keeping holders out of
            // recycling stops it from carrying over to another row.
            holder.setIsRecyclable(false);

            switch (holder.getItemViewType()) {
                case VIEWTYPE_ACCOUNT:
                    final ViewHolderAccount accountHolder = (ViewHolderAccount) holder;

                    if (model.getAccount() instanceof AccountCreditor) {
                        // Creditor rows are checked by name match. Account rows are checked only
                        // when no creditor is chosen and the id matches the selected account.
                        accountHolder.checkbox.setChecked(model.getAccount().getOwnName().equals(getmCreditorName()));
                    } else {
                        accountHolder.checkbox.setChecked(TextUtils.isEmpty(getmCreditorName()) && model.getAccount().getId().equals(getSelectedAccountId()));
                    }
                    accountHolder.primaryLeft.setText(model.getAccount().getOwnName());
                    accountHolder.secondaryLeft.setText(model.getAccount().getFormattedId());

                    if (model.getAccount() instanceof AccountCreditor) {
                        accountHolder.primaryRight.setText(R.string.payment_agreements_creditors_label);
                        accountHolder.secondaryRight.setText(getBankConfiguration().formatAmountCurrency(model.getAccount().getCurrency()));
                        accountHolder.container.setBackgroundColor(creditorBackgroundColor);
                    } else {
                        accountHolder.primaryRight.setText(amountPreferences.getPrimaryAmountText(model.getAccount()));
                        accountHolder.secondaryRight.setText(amountPreferences.getSecondaryAmountText(model.getAccount()));
                        accountHolder.container.setBackgroundColor(accountBackgroundColor);
                    }

                    // The sender's own account, matched by id, is marked so it cannot serve as the
                    // destination.
                    if (model.getAccount().getId() != null && model.getAccount().getId().equals(getSenderAccountNo())) {
                        //mark account as disabled
                        accountHolder.container.setForeground(disabledForeground);
                        accountHolder.container.setOnClickListener(null);
                    }
                    break;
                case VIEWTYPE_FOOTER:
                    ViewHolderFooter footerHolder = (ViewHolderFooter) holder;
                    footerHolder.footerLabel.setText(model.getText());
                    footerHolder.loadMoreProgress.setVisibility(View.VISIBLE);

                    break;
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public int getItemViewType(int position) {
            return list.get(position).getViewType();
        }

        public ArrayList<AccountItemViewModel> getListItems() {
            return list;
        }

        boolean isSharedAgreementsLoaded() {
            return sharedAgreementsLoaded;
        }

        boolean isCreditorsLoaded() {
            return creditorsLoaded;
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids shift when rows are inserted or removed.
            return position;
        }

        public class ViewHolderAccount extends RecyclerView.ViewHolder implements View.OnClickListener {
            public RadioButton checkbox;
            public TextView primaryLeft;
            public TextView primaryRight;
            public TextView secondaryLeft;
            public TextView secondaryRight;
            public FrameLayout container;

            public ViewHolderAccount(View v) {
                super(v);
                v.setOnClickListener(ViewHolderAccount.this);
                primaryLeft = (TextView) v.findViewById(R.id.primaryLeft);
                primaryRight = (TextView) v.findViewById(R.id.primaryRight);
                secondaryLeft = (TextView) v.findViewById(R.id.secondaryLeft);
                secondaryRight = (TextView) v.findViewById(R.id.secondaryRight);
                checkbox = (RadioButton) v.findViewById(R.id.selected);
                container = (FrameLayout) v.findViewById(R.id.selectAccount);
            }

            @Override
            public void onClick(final View v) {
                // Resolves the clicked row through the layout manager, so the account is looked up
                // from the list at click time.
                final int position = mRecyclerView.getLayoutManager().getPosition(v);
                final Account account = list.get(position).getAccount();
                onAccountSelected(account);
            }
        }
    }

    public interface Callback extends AbstractFormInputFragment.Callback {
        public void onToAccountChanged(String no);

        public void onToAccountSelected(String id, String name);
    }
}
