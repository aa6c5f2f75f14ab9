/*
 * Lists the user's accounts and saves the tapped one as the message-service fee account. After the
 * activity is created, the accounts are fetched through AccountService, filtered by the
 * AccountType argument and handed to the adapter. A tap on a row calls setFeeAccount, which sends
 * the choice through MessageService and, on success, reports it to the host activity through
 * Callback. Both requests return early when isRunning() is true, so the fetch and the save never
 * overlap. The row whose id matches the selected-id argument is drawn checked.
 */
package dk.daldelia.android.messageservice;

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
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AmountPreferences;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.messageservice.service.MessageService;
import dk.daldelia.android.model.StatusMessage;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MessageServiceFeeAccountFragment extends AbstractTaskFragment {

              /**
               * Set in onActivityCreated. Both refreshView and the row click handler read it, so
               * they depend on that call having happened first.
               */
              private RecyclerView mRecyclerView;
  /**
   * The host activity, cast in onAttach. A host that does not implement Callback fails there with
   * a ClassCastException.
   */
  protected Callback mListener;
  protected static final String DATA_SELECTED_ACCOUNT_ID = MessageServiceFeeAccountFragment.class.getName() + "DATA_SELECTED_ACCOUNT_ID";
  protected static final String DATA_ACCOUNT_TYPE = MessageServiceFeeAccountFragment.class.getName() + "DATA_ACCOUNT_TYPE";

  /**
   * An empty or null id is replaced by AccountService's default payment account id, so the default
   * account is preselected when the caller passes none. The AccountType chooses which accounts
   * loadAccounts shows.
   */
  public static MessageServiceFeeAccountFragment newInstance(String selectedAccountId, AccountType accountType) {
    MessageServiceFeeAccountFragment fragment = new MessageServiceFeeAccountFragment();
    Bundle arguments = new Bundle();
    arguments.putString(DATA_SELECTED_ACCOUNT_ID, TextUtils.isEmpty(selectedAccountId) ? AccountService.getDefaultPaymentAccountId() : selectedAccountId);
    arguments.putSerializable(DATA_ACCOUNT_TYPE, accountType);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mListener = (Callback) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.message_service_account_fragment, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mRecyclerView = (RecyclerView) getView().findViewById(android.R.id.list);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
    // Starts with a null list, which getItemCount treats as zero rows until the accounts arrive.
    mRecyclerView.setAdapter(new AccountAdapter(null));
    loadAccounts();
  }

  private void loadAccounts() {
    // Returns early while a task is marked running. The running() call below is paired with
    // stopped() in done().
    if (isRunning()) {
      return;
    }
    running();
    AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>(this) {
      @Override
      public void success(AccountsResponse response) {
        // A null response leaves the list as it was: empty on the first load.
        if (response != null) {
          AccountImpl[] list;

          switch ((AccountType) getArguments().getSerializable(DATA_ACCOUNT_TYPE)) {
            case credit: {
              list = response.getAllCreditableAccounts();
              break;
            }
            case debit: {
              list = response.getDebetAccounts();
              break;
            }
            case all: {
              list = response.getAccounts();
              break;
            }
            case both: {
              // Keeps the debit accounts that are also creditable, in debit order. For debit [A,
              // B, C] and creditable [B, C, D] the result is [B, C]. Matching uses AccountImpl's
              // equals and hashCode.
              Set<AccountImpl> set = new LinkedHashSet<AccountImpl>(Arrays.asList(response.getDebetAccounts()));
              set.retainAll(new LinkedHashSet<AccountImpl>(Arrays.asList(response.getAllCreditableAccounts())));

              list = set.toArray(new AccountImpl[0]);
              break;
            }
            case giroDebit: {
              // Keeps the debit accounts for which mayUseInGiro() is true. The LinkedHashSet drops
              // duplicates but keeps the source order.
              final Set<AccountImpl> set = new LinkedHashSet<>();
              for (final AccountImpl account : response.getDebetAccounts()) {
                if (account.mayUseInGiro()) {
                  set.add(account);
                }
              }
              list = set.toArray(new AccountImpl[0]);
              break;
            }
            case snapCashDebit: {
              // Keeps the debit accounts whose currency equals the app-wide currency from
              // MobilebankConfiguration. snapCashCredit below does the same over
              // getCreditAccounts().
              final Set<AccountImpl> set = new LinkedHashSet<>();
              for (final AccountImpl account : response.getDebetAccounts()) {
                if (account.getCurrency().equals(MobilebankConfiguration.getInstance().getCurrency())) {
                  set.add(account);
                }
              }
              list = set.toArray(new AccountImpl[0]);
              break;
            }
            case snapCashCredit: {
              final Set<AccountImpl> set = new LinkedHashSet<>();
              for (final AccountImpl account : response.getCreditAccounts()) {
                if (account.getCurrency().equals(MobilebankConfiguration.getInstance().getCurrency())) {
                  set.add(account);
                }
              }
              list = set.toArray(new AccountImpl[0]);
              break;
            }
            // Every current AccountType value has its own case, so this branch only matters if a
            // value is added. It falls back to the debit list.
            default: {
              list = response.getDebetAccounts();
              break;
            }
          }
          refreshView(list);
        }
      }

      @Override
      public void done() {
        // Undoes running() from the start of loadAccounts. Until this runs, setFeeAccount ignores
        // taps because of its isRunning() guard.
        MessageServiceFeeAccountFragment.this.stopped();
        MessageServiceFeeAccountFragment.this.hideProgressIndicator();
      }
    });
  }

  /**
   * Swaps in a fixed-size list view of the array and redraws every row. The checked row comes from
   * the arguments rather than from the list, so the mark survives a refresh.
   */
  private void refreshView(final AccountImpl[] accounts) {
    final AccountAdapter adapter = (AccountAdapter) mRecyclerView.getAdapter();
    adapter.list = Arrays.asList(accounts);
    adapter.notifyDataSetChanged();
  }

  private class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder> {

    public List<AccountImpl> list;
    /**
     * Supplies the primary and secondary amount texts shown on the right side of each row.
     */
    private AmountPreferences amountPreferences = AccountConfigurationProvider.getInstance().getAmountPreferences();
    private Drawable disabledForeground = new ColorDrawable(0xAADDDDDD);

    public AccountAdapter(List<AccountImpl> list) {
      this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.message_service_account_list_item, parent, false);
      return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      AccountImpl account = list.get(position);
      // With no own name, the formatted id takes the primary line. secondaryLeft is made INVISIBLE
      // rather than GONE, so it still takes up its space in the row layout.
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
      // Only the id from the arguments is checked. A tap does not move the mark; it starts a save
      // instead.
      holder.checkbox.setChecked(account.getId().equals(getArguments().getString(DATA_SELECTED_ACCOUNT_ID)));
      // Clears any foreground a recycled row view may still carry.
      holder.container.setForeground(null);
    }

    @Override
    public int getItemCount() {
      return list == null ? 0 : list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      public TextView primaryLeft;
      public TextView primaryRight;
      public TextView secondaryLeft;
      public TextView secondaryRight;
      public RadioButton checkbox;
      public FrameLayout container;

      public ViewHolder(View v) {
        super(v);
        // The whole row is the click target.
        v.setOnClickListener(this);
        primaryLeft = (TextView) v.findViewById(R.id.primaryLeft);
        primaryRight = (TextView) v.findViewById(R.id.primaryRight);
        secondaryLeft = (TextView) v.findViewById(R.id.secondaryLeft);
        secondaryRight = (TextView) v.findViewById(R.id.secondaryRight);
        checkbox = (RadioButton) v.findViewById(R.id.selected);
        container = (FrameLayout) v.findViewById(R.id.selectAccount);
      }

      @Override
      public void onClick(View v) {
        // Finds the clicked view's adapter position through the layout manager and reads the
        // account at that index of the current list.
        onItemClicked(list.get(mRecyclerView.getLayoutManager().getPosition(v)));
      }
    }
  }

  public void onItemClicked(AccountImpl account) {
    setFeeAccount(account);
  }

  /**
   * Chooses which accounts loadAccounts lists. The fee-account activity passes debit.
   */
  public enum AccountType {
    credit, debit, all, both, giroDebit, snapCashDebit, snapCashCredit
  }

  public interface Callback {
    void onFeeAccountChanged(AccountImpl account);
  }

  /**
   * Ignored while the account fetch or an earlier save is still running. On success, the host's
   * onFeeAccountChanged receives the same account object that was tapped. The progress indicator
   * is stopped in done().
   */
  public void setFeeAccount(final AccountImpl account) {
    if (isRunning()) {
      return;
    }
    runAndShowProgressIndicator();
    MessageService.setFeeAccount(
            new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.NOTIFICATION){
              @Override
              public void success(StatusMessage result) {
                mListener.onFeeAccountChanged(account);
              }

              @Override
              public void done() {
                MessageServiceFeeAccountFragment.this.stopAndHideProgressIndicator();
              }
            }, account);
  }

}
