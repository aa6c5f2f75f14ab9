/*
 * Lists the user's accounts as a choice of sender account and reports the picked one to the host
 * activity. onAttach takes the host as the Callback, onActivityCreated sets up the RecyclerView
 * with an empty adapter and starts loadAccounts. On success the response is filtered by the
 * AccountType stored in the arguments, and refreshView swaps that array into the adapter. Each row
 * marks the account whose id equals DATA_SELECTED_ACCOUNT_ID and greys out the one equal to
 * DATA_RECEIVER_ACCOUNT_ID. A tap goes through onItemClicked to Callback.onFromAccountSelected.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AmountPreferences;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.paymentagreement.DividerItemDecoration;
import dk.daldelia.android.paymentagreement.R;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Logic for sender account
 *
 */
public abstract class AbstractFromAccountFormInputFragment extends AbstractFormInputFragment {

    /**
     * Argument keys are prefixed with the class name so they cannot clash with other keys in the
     * same Bundle. DATA_ACCOUNT_TYPE holds an AccountType; the other two hold account ids that are
     * compared with getId().
     */
    protected static final String DATA_ACCOUNT_TYPE = AbstractFromAccountFormInputFragment.class.getName() + "DATA_ACCOUNT_TYPE";
    protected static final String DATA_SELECTED_ACCOUNT_ID = AbstractFromAccountFormInputFragment.class.getName() + "DATA_SELECTED_ACCOUNT_ID";
    protected static final String DATA_RECEIVER_ACCOUNT_ID = AbstractFromAccountFormInputFragment.class.getName() + "DATA_RECEIVER_ACCOUNT_ID";

    /**
     * Set in onAttach by casting the host activity, so a host that does not implement Callback
     * fails there with ClassCastException.
     */
    protected Callback mListener;
    private RecyclerView mRecyclerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_agreement_fromaccount_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inflated layout must contain a RecyclerView with id android.R.id.list; getView() is
        // not null here because onCreateView returned the inflated view.
        mRecyclerView = (RecyclerView) getView().findViewById(android.R.id.list);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        // The adapter starts with a null list, which getItemCount reports as 0 rows until
        // refreshView swaps in the loaded accounts.
        mRecyclerView.setAdapter(new AccountAdapter(null));
        loadAccounts();
    }

    @Override
    public int getTitle() {
        return R.string.accounts_title;
    }

    private void loadAccounts() {

        // Guard against a second request while one is in flight; running() sets the flag and
        // done() clears it with stopped().
        if (isRunning()) {
            return;
        }

        running();

        AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>(this) {
            @Override
            public void success(AccountsResponse data) {
                // A null response leaves the adapter as it was, so on first load the list stays
                // empty.
                if (data != null) {
                    AccountImpl[] accounts;
                    // The arguments must hold a non-null AccountType, since a Java switch on a
                    // null enum throws NullPointerException.
                    switch ((AccountType) getArguments().getSerializable(DATA_ACCOUNT_TYPE)) {
                        case credit:
                            accounts = data.getAllCreditableAccounts();
                            break;
                        case all:
                            accounts = data.getAccounts();
                            break;
                        case both: {
                            // Intersection of debit and creditable accounts, kept in debit order
                            // by LinkedHashSet and matched through AccountImpl's equals and
                            // hashCode; for example debit [A, B, C] and creditable [C, A] give [A,
                            // C].
                            Set<AccountImpl> accountSet = new LinkedHashSet<>(Arrays.asList(data.getDebetAccounts()));
                            accountSet.retainAll(new LinkedHashSet<>(Arrays.asList(data.getAllCreditableAccounts())));
                            accounts = accountSet.toArray(new AccountImpl[0]);
                            break;
                        }
                        case giroDebit: {
                            Set<AccountImpl> accountSet = new LinkedHashSet<>();
                            // Debit accounts allowed for giro; the set also drops repeated
                            // accounts.
                            for (AccountImpl acc : data.getDebetAccounts()) {
                                if (acc.mayUseInGiro()) {
                                    accountSet.add(acc);
                                }
                            }
                            accounts = accountSet.toArray(new AccountImpl[0]);
                            break;
                        }
                        case snapCashDebit: {
                            Set<AccountImpl> accountSet = new LinkedHashSet<>();
                            for (AccountImpl acc : data.getDebetAccounts()) {
                                // Keeps only accounts in the configured currency; each account's
                                // getCurrency() must be non-null for this equals call.
                                if (acc.getCurrency().equals(MobilebankConfiguration.getInstance().getCurrency())) {
                                    accountSet.add(acc);
                                }
                            }
                            accounts = accountSet.toArray(new AccountImpl[0]);
                            break;
                        }
                        case snapCashCredit: {
                            Set<AccountImpl> accountSet = new LinkedHashSet<>();
                            // Same currency filter as snapCashDebit, but over the credit accounts.
                            for (AccountImpl acc : data.getCreditAccounts()) {
                                if (acc.getCurrency().equals(MobilebankConfiguration.getInstance().getCurrency())) {
                                    accountSet.add(acc);
                                }
                            }
                            accounts = accountSet.toArray(new AccountImpl[0]);
                            break;
                        }
                        // The only enum constant that reaches here is debit.
                        default:
                            accounts = data.getDebetAccounts();
                    }
                    refreshView(accounts);
                }
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
            }
        });
    }

    private void refreshView(AccountImpl[] accounts) {
        AccountAdapter accountAdapter = ((AccountAdapter) mRecyclerView.getAdapter());
        // Replaces the whole list with a fixed-size view of the array, and notifyDataSetChanged
        // rebinds every row.
        accountAdapter.list = Arrays.asList(accounts);
        accountAdapter.notifyDataSetChanged();

    }

    /**
     * Called from a row's click handler with the account at the tapped position.
     */
    public void onItemClicked(AccountImpl account) {
        mListener.onFromAccountSelected(account);
    }

    private class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder> {

        private AmountPreferences amountPreferences = AccountConfigurationProvider.getInstance().getAmountPreferences();

        /**
         * Translucent grey overlay drawn over the receiver account's row; one instance is shared
         * by every such row.
         */
        private Drawable disabledForeground = new ColorDrawable(0xAADDDDDD);

        /**
         * Public so refreshView can replace it; null means no rows.
         */
        public List<AccountImpl> list;

        public AccountAdapter(List<AccountImpl> list) {
            this.list = list;
        }

        @Override
        public AccountAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.payment_agreement_item_account, parent, false);

            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(AccountAdapter.ViewHolder holder, int position) {
            AccountImpl account = list.get(position);

            // With no own name, the formatted id moves to the primary line and the secondary line
            // is hidden with INVISIBLE, which keeps its layout space.
            if (TextUtils.isEmpty(account.getOwnName())) {
                holder.primaryLeft.setText(account.getFormattedId());
                holder.secondaryLeft.setVisibility(View.INVISIBLE);
            } else {
                holder.primaryLeft.setText(account.getOwnName());
                holder.secondaryLeft.setText(account.getFormattedId());
                holder.secondaryLeft.setVisibility(View.VISIBLE);
            }

            holder.primaryRight.setText(amountPreferences.getPrimaryAmountText(account));
            holder.secondaryRight.setText(amountPreferences.getSecondaryAmountText(account));

            // The arguments are re-read on every bind; when no selected id is set, equals(null) is
            // false and no row is checked.
            holder.checkbox.setChecked(account.getId().equals(getArguments().getString(DATA_SELECTED_ACCOUNT_ID)));

            // Recycled holders may still carry the overlay from another account, so the else
            // branch clears it. The overlay only changes the look; the row's click listener still
            // fires.
            if (account.getId().equals(getArguments().getString(DATA_RECEIVER_ACCOUNT_ID))) {
                holder.container.setForeground(disabledForeground);
            } else {
                holder.container.setForeground(null);
            }
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView primaryLeft;
            public TextView secondaryLeft;
            public TextView primaryRight;
            public TextView secondaryRight;
            public RadioButton checkbox;

            public FrameLayout container;

            public ViewHolder(View itemView) {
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
                // The row position comes from the layout manager and indexes the adapter's current
                // list.
                int itemPosition = mRecyclerView.getLayoutManager().getPosition(v);
                onItemClicked(list.get(itemPosition));
            }
        }
    }

    /**
     * Host contract: receives the tapped AccountImpl.
     */
    public static interface Callback extends AbstractFormInputFragment.Callback {
        void onFromAccountSelected(AccountImpl accountImpl);
    }

    /**
     * Selects the filter applied in loadAccounts; debit uses the default branch.
     */
    public static enum AccountType {
        credit,
        debit,
        all,
        both,
        giroDebit,
        snapCashDebit,
        snapCashCredit
    }
}
