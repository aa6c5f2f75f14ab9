/*
 * Lists the user's accounts for picking the one to pay from. newInstance puts the selected id and
 * an AccountType in the arguments. onActivityCreated installs an empty adapter and calls
 * loadAccounts, which fetches accounts through AccountService, filters them by that type and
 * replaces the adapter's list. Tapping a row sends that account to the host activity's Callback,
 * and the radio button marks the row whose id matches the selected id in the arguments.
 */
package dk.daldelia.android.sharedpayment.form;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import dk.daldelia.android.paymentagreement.formfragments.AbstractFormInputFragment;
import dk.daldelia.android.sharedpayment.R;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A list Implementation of a "From account" selection
 * 
 */
public class FromAccountFormInputFragment extends AbstractFormInputFragment {
  private final static String DATA_SELECTED_ACCOUNT_ID = FromAccountFormInputFragment.class.getName() + "DATA_SELECTED_ACCOUNT_ID";
  private final static String DATA_ACCOUNT_TYPE = FromAccountFormInputFragment.class.getName() + "DATA_ACCOUNT_TYPE";
  private RecyclerView mRecyclerView;

  private Callback mListener;

  public interface Callback extends AbstractFormInputFragment.Callback {
    public void onFromAccountSelected(AccountImpl account);
  }

  /**
   * Chooses which accounts from the response are listed; the switch in loadAccounts maps each
   * value.
   */
  public enum AccountType {
    credit, debit, all, both, giroDebit, snapCashDebit, snapCashCredit
  }

  public static FromAccountFormInputFragment newInstance(String selectedAccountId) {
    return newInstance(selectedAccountId, AccountType.debit);
  }

  public static FromAccountFormInputFragment newInstance(AccountImpl selectedAccount) {
    // A null account becomes an empty id, which the debit rule below replaces with the default
    // payment account.
    return newInstance(selectedAccount == null ? "" : selectedAccount.getId(), AccountType.debit);
  }

  public static FromAccountFormInputFragment newInstance(String selectedAccountId, AccountType typeOfAccounts) {
    FromAccountFormInputFragment fromAccountFormInputFragment = new FromAccountFormInputFragment();

    // Only for debit lists is an empty id replaced with the default payment account id; other
    // types keep it as given.
    if (typeOfAccounts == AccountType.debit && TextUtils.isEmpty(selectedAccountId)) {
      selectedAccountId = AccountService.getDefaultPaymentAccountId();
    }

    Bundle args = new Bundle();
    args.putString(DATA_SELECTED_ACCOUNT_ID, selectedAccountId);
    args.putSerializable(DATA_ACCOUNT_TYPE, typeOfAccounts);
    fromAccountFormInputFragment.setArguments(args);

    return fromAccountFormInputFragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must implement Callback, or this cast throws ClassCastException.
    mListener = (Callback) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.form_fromaccount_fragment, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mRecyclerView = getView().findViewById(android.R.id.list);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    // Uses the DividerItemDecoration from the sharedpayment package, not the one in this form
    // package.
    mRecyclerView.addItemDecoration(new dk.daldelia.android.sharedpayment.DividerItemDecoration(getActivity()));
    // Starts with a null list, which getItemCount reports as zero rows until the accounts arrive.
    mRecyclerView.setAdapter(new AccountAdapter(null));

    loadAccounts();
  }

  private void loadAccounts() {
    // The running flag stops a second request while one is in flight; done() clears it and hides
    // the progress indicator.
    if (isRunning()) {
      return;
    }

    running();
    showProgressIndicator();

    AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>(this) {

      @Override
      public void success(AccountsResponse response) {
        // A null response leaves the list as it was.
        if (response != null) {

          AccountImpl[] accounts = null;

          switch ((AccountType) getArguments().getSerializable(DATA_ACCOUNT_TYPE)) {
            case debit:
              accounts = response.getDebetAccounts();
              break;
            case credit:
              accounts = response.getAllCreditableAccounts();
              break;
            case all:
              accounts = response.getAccounts();
              break;
            case both:
              // both keeps only accounts that are debit and creditable at once, in debit order.
              // The sets depend on AccountImpl's equals and hashCode.
              Set<AccountImpl> debit = new LinkedHashSet<>(Arrays.asList(response.getDebetAccounts()));
              Set<AccountImpl> credit = new LinkedHashSet<>(Arrays.asList(response.getAllCreditableAccounts()));

              // Remove all non matching
              debit.retainAll(credit);

              AccountImpl[] arr = new AccountImpl[] {};
              accounts = debit.toArray(arr);
              break;
            case giroDebit:
              Set<AccountImpl> debitAccounts = new LinkedHashSet<>();
              for (AccountImpl a : response.getDebetAccounts()) {
                // giroDebit keeps only debit accounts allowed for giro use.
                if (a.mayUseInGiro()) {
                  debitAccounts.add(a);
                }
              }
              accounts = debitAccounts.toArray(new AccountImpl[] {});
              break;
            case snapCashDebit:
              Set<AccountImpl> debitSnapCashbAccounts = new LinkedHashSet<>();
              for (AccountImpl a : response.getDebetAccounts()) {
                // The snapCash types keep only accounts in the bank configuration's currency. The
                // debit type filters debit accounts, and the credit type filters
                // getCreditAccounts() rather than getAllCreditableAccounts().
                if (a.getCurrency().equals(MobilebankConfiguration.getInstance().getCurrency())) {
                  debitSnapCashbAccounts.add(a);
                }
              }
              accounts = debitSnapCashbAccounts.toArray(new AccountImpl[] {});
              break;
            case snapCashCredit:
              Set<AccountImpl> creditSnapCashbAccounts = new LinkedHashSet<>();
              for (AccountImpl a : response.getCreditAccounts()) {
                if (a.getCurrency().equals(MobilebankConfiguration.getInstance().getCurrency())) {
                  creditSnapCashbAccounts.add(a);
                }
              }
              accounts = creditSnapCashbAccounts.toArray(new AccountImpl[] {});
              break;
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

  @Override
  public int getTitle() {
    return R.string.accounts_title;
  }

  private void refreshView(AccountImpl[] result) {
    AccountAdapter adapter = ((AccountAdapter) mRecyclerView.getAdapter());
    // Replaces the whole list, then redraws every row.
    adapter.list = Arrays.asList(result);
    adapter.notifyDataSetChanged();
  }

  private class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder> {
    public List<AccountImpl> list;
    private AmountPreferences amountPreferences;

    public AccountAdapter(List<AccountImpl> list) {
      this.list = list;
      // amountPreferences supplies the two amount texts on the right of each row.
      this.amountPreferences = AccountConfigurationProvider.getInstance().getAmountPreferences();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      // create a new view
      View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.form_item_account, viewGroup, false);

      return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
      AccountImpl account = list.get(position);

      // Without an own name, the formatted id becomes the main text and the second line is hidden
      // but keeps its space, so rows stay the same height.
      if (TextUtils.isEmpty(account.getOwnName())) {
        viewHolder.primaryLeft.setText(account.getFormattedId());
        viewHolder.secondaryLeft.setVisibility(View.INVISIBLE);
      } else {
        viewHolder.primaryLeft.setText(account.getOwnName());
        viewHolder.secondaryLeft.setText(account.getFormattedId());
        viewHolder.secondaryLeft.setVisibility(View.VISIBLE);
      }

      viewHolder.primaryRight.setText(amountPreferences.getPrimaryAmountText(account));
      viewHolder.secondaryRight.setText(amountPreferences.getSecondaryAmountText(account));

      // Clicks do not change the argument, so the check always reflects the id the fragment was
      // created with.
      viewHolder.checkbox.setChecked(account.getId().equals(getArguments().getString(DATA_SELECTED_ACCOUNT_ID)));
    }

    // Return the size of your dataset (invoked by the layout manager)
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

      public ViewHolder(View v) {
        super(v);
        v.setOnClickListener(this);

        primaryLeft = v.findViewById(R.id.primaryLeft);
        primaryRight = v.findViewById(R.id.primaryRight);
        secondaryLeft = v.findViewById(R.id.secondaryLeft);
        secondaryRight = v.findViewById(R.id.secondaryRight);
        checkbox = v.findViewById(R.id.selected);
      }

      @Override
      public void onClick(View v) {
        // Maps the tapped row view back to its position in the adapter's list.
        int position = mRecyclerView.getLayoutManager().getPosition(v);
        mListener.onFromAccountSelected(list.get(position));
      }
    }

  }
}
