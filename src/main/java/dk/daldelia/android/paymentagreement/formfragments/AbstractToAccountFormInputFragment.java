/*
 * Lists receiver accounts for a payment agreement and hands the choice to subclass hooks. The
 * adapter holds one mixed list of view models: creditable accounts from fetchAccounts, then
 * shared-agreement accounts from fetchSharedAgreementAccounts, then creditor rows added through
 * setCreditors. While shared accounts load, a footer row with a spinner sits at the end of the
 * list, and its presence is what isLoadmoreRunning tests. The list and a shared-accounts-loaded
 * flag are saved in the instance state, so a restored fragment can skip the fetches. Subclasses
 * supply the selected id and creditor name used for the check marks, and are told when each load
 * ends and when a row is tapped.
 */
package dk.daldelia.android.paymentagreement.formfragments;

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
import dk.daldelia.android.paymentagreement.DividerItemDecoration;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.ViewHolderFooter;
import dk.daldelia.android.sharedpayment.model.AccountCreditor;
import dk.daldelia.android.sharedpayment.model.Creditor;
import dk.daldelia.android.util.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Logic for receiver account
 *
 */
public abstract class AbstractToAccountFormInputFragment extends AbstractFormInputFragment {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int VIEWTYPE_FOOTER = 0;
    private static final int VIEWTYPE_ACCOUNT = 1;
    protected static final String DATA_RECEIVER_ACCOUNT_NO = AbstractToAccountFormInputFragment.class.getName() + "DATA_RECEIVER_ACCOUNT_NO";
    protected static final String DATA_SENDER_ACCOUNT_NO = AbstractToAccountFormInputFragment.class.getName() + "DATA_SENDER_ACCOUNT_NO";

    /**
     * Instance state keys, private to this class.
     */
    private static final String DATA_ACCOUNTS = AbstractToAccountFormInputFragment.class.getName() + "DATA_ACCOUNTS";
    private static final String DATA_SHARED_AGREEMENTS_LOADED = AbstractToAccountFormInputFragment.class.getName() + "DATA_SHARED_AGREEMENTS_LOADED";

    private RecyclerView mRecyclerView;
    /**
     * Kept when only the view is recreated, so onActivityCreated can reattach it without fetching
     * again.
     */
    private AccountAdapter mAdapter;

    private Callback mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_agreement_toaccount_fragment, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRecyclerView = (RecyclerView) getView().findViewById(android.R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        // Three paths: reattach an existing adapter; rebuild from saved state; or start from an
        // empty adapter and fetch everything.
        if (mAdapter == null) {
            if (savedInstanceState != null && savedInstanceState.containsKey(DATA_ACCOUNTS)
                    && savedInstanceState.getSerializable(DATA_ACCOUNTS) != null) {
                // Unchecked cast of the ArrayList that onSaveInstanceState stored under
                // DATA_ACCOUNTS.
                mAdapter = new AccountAdapter((ArrayList<AccountItemViewModel>) savedInstanceState.getSerializable(DATA_ACCOUNTS));
                mAdapter.sharedAgreementsLoaded = savedInstanceState.getBoolean(DATA_SHARED_AGREEMENTS_LOADED);
                mRecyclerView.setAdapter(mAdapter);
                if (mAdapter.isSharedAgreementsLoaded()) {
                    sharedAgreementAccountsLoaded();
                } else {
                    // A footer saved mid-load would be the last item, so isLoadmoreRunning would
                    // report a load in progress and fetchSharedAgreementAccounts would return at
                    // once; removing it first lets the fetch start.
                    hideLoadmore();
                    fetchSharedAgreementAccounts();
                }
            } else {
                mAdapter = new AccountAdapter(null);
                mRecyclerView.setAdapter(mAdapter);
                fetchAccounts();
            }
        } else {
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the progress indicator again if the account request is still in flight when the
        // fragment resumes.
        if (isRunning()) {
            showProgressIndicator();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list can be null if state is saved before the first response; the restore path
        // checks for null and then fetches afresh.
        outState.putSerializable(DATA_ACCOUNTS, mAdapter.getListItems());
        outState.putBoolean(DATA_SHARED_AGREEMENTS_LOADED, mAdapter.isSharedAgreementsLoaded());
    }

    @Override
    public int getTitle() {
        return R.string.accounts_title;
    }

    /**
     * Appends the footer without notifying the adapter; the list must already be non-null.
     */
    void showLoadmore(int message) {
        List<AccountItemViewModel> list = getAccountAdapter().list;
        list.add(new AccountItemViewModel(VIEWTYPE_FOOTER, null, getResources().getString(message)));
    }

    /**
     * Removes each footer row and reports every removal to the adapter by its index.
     */
    void hideLoadmore() {
        List<AccountItemViewModel> list = getAccountAdapter().list;
        for (int i = 0; i < list.size(); i++) {
            AccountItemViewModel vm = list.get(i);
            if (vm.getViewType() == VIEWTYPE_FOOTER) {
                getAccountAdapter().list.remove(i);
                getAccountAdapter().notifyItemRangeRemoved(i, 1);
            }
        }
    }

    /**
     * A load counts as running only when the last row is a footer; an empty list counts as not
     * running.
     */
    protected boolean isLoadmoreRunning() {
        int lastPosition = getAccountAdapter().list.size();
        if (lastPosition == 0) {
            return false;
        }
        AccountItemViewModel item = getAccountAdapter().list.get(lastPosition - 1);
        return item != null && item.getViewType() == VIEWTYPE_FOOTER;
    }

    private void fetchAccounts() {
        if (isRunning()) {
            return;
        }
        running();
        // On success the list is rebuilt; done() then makes sure the list is non-null even when
        // success did not run, because the shared-account step reads and appends to it.
        AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>(this) {
            @Override
            public void success(AccountsResponse data) {
                // A null response gives null accounts, which refreshView turns into an empty list.
                refreshView(getAccountsFromResponse(data));
            }

            @Override
            public void done() {
                super.done();

                stopped();
                hideProgressIndicator();
                if (mAdapter.list == null) {
                    mAdapter.list = new ArrayList<>();
                }
                fetchSharedAgreementAccounts();
            }
        });
    }

    private void fetchSharedAgreementAccounts() {
        if (isLoadmoreRunning()) {
            return;
        }
        // When shared agreements are off, adding an empty list still sets sharedAgreementsLoaded
        // and notifies the adapter before the subclass hook runs.
        if (!AccountConfigurationProvider.getInstance().isSharedAgreementsAccount()) {
            ArrayList<Account> emptyList = new ArrayList<>(0);
            addSharedAgreementAccounts(emptyList);
            sharedAgreementAccountsLoaded();
            return;
        }
        // The footer is appended before the request and removed in done().
        showLoadmore(R.string.account_loadSharesAgreementAccounts_label);
        AccountService.getSharedAgreementAccounts(new AbstractResponseListener<SharedAgreementGroups>(this) {
            @Override
            public void success(SharedAgreementGroups data) {
                // With null data nothing is added, so sharedAgreementsLoaded stays false, but
                // done() still calls sharedAgreementAccountsLoaded.
                if (data != null) {
                    ArrayList<Account> list = new ArrayList<>();
                    SharedAgreementGroup[] accountModelList = data.getSharedAgreementGroupList();
                    // Flattens every group's accounts into one list.
                    for (SharedAgreementGroup sharedAgreementGroup : accountModelList) {
                        list.addAll(Arrays.asList(sharedAgreementGroup.getAccountModelList()));
                    }
                    addSharedAgreementAccounts(list);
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

    /**
     * Not private, so subclasses in the package can change which accounts are listed; a null
     * response yields null.
     */
    AccountImpl[] getAccountsFromResponse(AccountsResponse accountsResponse) {
        return accountsResponse != null ? accountsResponse.getAllCreditableAccounts() : null;
    }

    /**
     * Discards all earlier rows, footers included, and then calls the accountsLoaded hook.
     */
    private void refreshView(Account[] accounts) {
        mAdapter.list = new ArrayList<>();
        if (accounts != null) {
            for (Account acc : accounts) {
                mAdapter.list.add(new AccountItemViewModel(VIEWTYPE_ACCOUNT, acc));
            }
        }
        mAdapter.notifyDataSetChanged();
        accountsLoaded();
    }

    private void addSharedAgreementAccounts(ArrayList<Account> accounts) {
        mAdapter.addSharedAgreementAccounts(accounts);
    }

    protected String getSenderAccountNo() {
        return getArguments().getString(DATA_SENDER_ACCOUNT_NO);
    }

    /**
     * Hooks for subclasses: the creditor name and selected id drive the check marks, and the
     * others report load completion and taps.
     */
    abstract String getmCreditorName();

    abstract String getSelectedAccountId();

    abstract void accountsLoaded();

    abstract void sharedAgreementAccountsLoaded();

    abstract void onAccountSelected(Account account);

    protected AccountAdapter getAccountAdapter() {
        return mAdapter;
    }

    void setCreditors(Creditor<PaymentResourceCreditorAccount>[] creditors) {
        mAdapter.setCreditors(creditors);
    }

    boolean creditorsLoaded() {
        return mAdapter.isCreditorsLoaded();
    }

    protected Callback getListener() {
        return mListener;
    }

    protected class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private AmountPreferences amountPreferences = AccountConfigurationProvider.getInstance().getAmountPreferences();
        /**
         * Creditor rows use the base color at 20% alpha. These initializers call getActivity() and
         * getContext(), so the adapter must be built while the fragment is attached.
         */
        private int creditorBackgroundColor = ColorUtils.adjustAlpha(ColorUtils.getBaseColor(getActivity()), 0.2f);
        private int accountBackgroundColor = ContextCompat.getColor(getContext(), android.R.color.transparent);
        private Drawable disabledForeground = new ColorDrawable(0xAADDDDDD);

        /**
         * Row order is creditable accounts, then shared accounts, then creditor rows, with a
         * footer appended last while shared accounts load.
         */
        private ArrayList<AccountItemViewModel> list;

        private boolean sharedAgreementsLoaded;
        private boolean creditorsLoaded;


        public AccountAdapter(ArrayList<AccountItemViewModel> list) {
            this.list = list;
        }

        /**
         * Skips accounts already listed, matched through AccountItemViewModel.equals, so overlap
         * with the creditable accounts does not repeat rows.
         */
        void addSharedAgreementAccounts(ArrayList<Account> accounts) {
            for (Account account : accounts) {
                AccountItemViewModel m = new AccountItemViewModel(VIEWTYPE_ACCOUNT, account);
                if (!list.contains(m)) {
                    list.add(m);
                }
            }
            sharedAgreementsLoaded = true;
            notifyDataSetChanged();
        }

        /**
         * Each creditor payment becomes one row. The text is the creditor name alone if the
         * description is empty or equal to it; otherwise it is name plus description, for example
         * name "Power" and description "March" give "Power (March)". Rows are appended with no
         * duplicate check.
         */
        void setCreditors(Creditor<PaymentResourceCreditorAccount>[] creditors) {
            for (Creditor<PaymentResourceCreditorAccount> creditorModel : creditors) {
                for (CreditorPayment<PaymentResourceCreditorAccount> creditorPayment : creditorModel.getPayments()) {
                    String desc;
                    if (creditorModel.getName().equals(creditorPayment.getDescription())
                            || TextUtils.isEmpty(creditorPayment.getDescription())) {
                        desc = creditorModel.getName();
                    } else {
                        desc = String.format("%s (%s)", creditorModel.getName(), creditorPayment.getDescription());
                    }
                    // The id comes from the payment's creditor resource and the four remaining
                    // fields are empty strings.
                    AccountCreditor ac = new AccountCreditor(
                            creditorPayment.getCreditorResource().getId(),
                            desc,
                            "",
                            "",
                            "",
                            "");
                    list.add(new AccountItemViewModel(VIEWTYPE_ACCOUNT, ac));
                }
            }
            creditorsLoaded = true;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case VIEWTYPE_FOOTER: {
                    View itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.load_more_footer, parent, false);

                    return new ViewHolderFooter(itemView);
                }
                case VIEWTYPE_ACCOUNT: {
                    View itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.payment_agreement_item_account, parent, false);

                    return new ViewHolderAccount(itemView);
                }
            }
            // Any view type other than the two codes yields null.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AccountItemViewModel vm = list.get(position);

            if (holder instanceof ViewHolderAccount) {
                ViewHolderAccount viewHolder = (ViewHolderAccount) holder;
                // A creditor row is checked when its name equals getmCreditorName(). A plain
                // account is checked only when no creditor name is set and its id equals
                // getSelectedAccountId(). For example, with creditor name "Power" set, every plain
                // account is unchecked.
                if (vm.getAccount() instanceof AccountCreditor) {
                    viewHolder.checkbox.setChecked(vm.getAccount().getOwnName().equals(getmCreditorName()));
                } else {
                    boolean checked = !TextUtils.isEmpty(getmCreditorName()) ?
                            false : vm.getAccount().getId().equals(getSelectedAccountId());
                    viewHolder.checkbox.setChecked(checked);
                }

                viewHolder.primaryLeft.setText(vm.getAccount().getOwnName());
                viewHolder.secondaryLeft.setText(vm.getAccount().getFormattedId());
                if (vm.getAccount() instanceof AccountCreditor) {
                    viewHolder.primaryRight.setText(R.string.payment_agreements_creditors_label);
                    // Creditor rows show a fixed label and the formatted currency in place of
                    // balances.
                    viewHolder.secondaryRight.setText(getBankConfiguration().formatAmountCurrency(vm.getAccount().getCurrency()));
                    viewHolder.container.setBackgroundColor(creditorBackgroundColor);
                } else {
                    viewHolder.primaryRight.setText(amountPreferences.getPrimaryAmountText(vm.getAccount()));
                    viewHolder.secondaryRight.setText(amountPreferences.getSecondaryAmountText(vm.getAccount()));
                    viewHolder.container.setBackgroundColor(accountBackgroundColor);
                }

                // The sender account gets the grey overlay; the else branch clears an overlay left
                // on a recycled holder.
                if (vm.getAccount().getId().equals(getSenderAccountNo())) {
                    viewHolder.container.setForeground(disabledForeground);
                } else {
                    viewHolder.container.setForeground(null);
                }
            } else if (holder instanceof ViewHolderFooter) {
                ViewHolderFooter viewHolder = (ViewHolderFooter) holder;
                // A footer row always shows its text with the spinner visible.
                viewHolder.footerLabel.setText(vm.getText());
                viewHolder.loadMoreProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public int getItemViewType(int position) {
            return list.get(position).getViewType();
        }

        @Override
        public long getItemId(int position) {
            // The item id is simply the row position.
            return position;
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

        public class ViewHolderAccount extends RecyclerView.ViewHolder implements View.OnClickListener {
            public FrameLayout container;
            public TextView primaryLeft;
            public TextView secondaryLeft;
            public TextView primaryRight;
            public TextView secondaryRight;
            public RadioButton checkbox;

            public ViewHolderAccount(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                primaryLeft = (TextView) itemView.findViewById(R.id.primaryLeft);
                primaryRight = (TextView) itemView.findViewById(R.id.primaryRight);
                secondaryLeft = (TextView) itemView.findViewById(R.id.secondaryLeft);
                secondaryRight = (TextView) itemView.findViewById(R.id.secondaryRight);
                checkbox = (RadioButton) itemView.findViewById(R.id.selected);
                container = (FrameLayout) itemView.findViewById(R.id.selectAccount);
            }

            @Override
            public void onClick(View v) {
                // The layout manager's position indexes the mixed list; this listener is only set
                // on account rows.
                int position = mRecyclerView.getLayoutManager().getPosition(v);

                Account account = list.get(position).getAccount();
                onAccountSelected(account);
            }
        }

    }

    /**
     * Host contract for receiver selection, taking a code and an account number.
     */
    public static interface Callback extends AbstractFormInputFragment.Callback {
        void onToAccountSelected(String code, String accountno);
    }
}
