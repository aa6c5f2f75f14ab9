/*
 * Shows a single-choice list of accounts for one wizard step, loads them through the task provider
 * and filters them by the account type kept in the fragment arguments. The arguments bundle holds
 * the selected account id, the account type and the pure-wizard flag. The click handler, the row
 * rendering, the navigation update and dataLoaded all read or write the selected id in that
 * bundle. The host activity is cast to both listener interfaces on attach. Clicks report through
 * onChanged, and a completed load reports the matching account through onInitialized.
 */
package dk.daldelia.android.account;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.ui.LoadMoreListView;
import dk.daldelia.android.wizard.Mode;
import dk.daldelia.android.wizard.NavigationButtonHandling;
import dk.daldelia.android.wizard.OnNavigationListener;
import dk.daldelia.android.wizard.ResetFragment;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Fragment for the initial choice of account.
 * 
 */
public class WizardAccountFragment extends TaskManagerFragment<Void, AccountsResponse> implements ResetFragment {
	protected OnAccountSelectedListener selectedListener;
	/**
	 * Compared in getView, where ReadOnly turns off the controls of every row; it is never
	 * assigned in this class.
	 */
	private Mode mode;
	protected OnNavigationListener navigationListener;
	protected NavigationButtonHandling mNavigationHandling;
	/**
	 * Keys carry the class name as a prefix so they do not mix with other entries in the same
	 * Bundle.
	 */
	private static final String DATA_SELECTED_ACCOUNT_ID = WizardAccountFragment.class.getName()+".SelectedAccountId";
	private static final String DATA_ACCOUNT_TYPE = WizardAccountFragment.class.getName()+".AccountType";
	private static final String DATA_ACCOUNTS = WizardAccountFragment.class.getName()+".Accounts";
	private static final String DATA_PURE_WIZARD = WizardAccountFragment.class.getName()+".PureWizard";
	private AccountAdapter adapter;
	protected long numericAmount;
	
	/**
	 * Uses debit, so a null or empty id is replaced by the default payment account id.
	 */
	public static WizardAccountFragment newInstance(String selectedAccountId) {
		return newInstance(selectedAccountId, AccountType.debit);
	}

    /**
     * Construct the fragment.
     * @param selectedAccountId
     * @param accountType whether the account will be used for both credit and debit (any purpose) or
     * only for credit or debit.
     * @return new WizardAccountFragment
     */
    public static WizardAccountFragment newInstance(String selectedAccountId, AccountType accountType){
        return newInstance(selectedAccountId, accountType, false);
    }


    /**
     * For example, newInstance(null, debit, false) stores
     * AccountService.getDefaultPaymentAccountId(), while newInstance("", credit, true) stores the
     * empty id unchanged.
     */
    public static WizardAccountFragment newInstance(String selectedAccountId, AccountType accountType, boolean isPureWizard) {
		WizardAccountFragment fragment = new WizardAccountFragment();
		fragment.setArguments(getArguments(isDefaultDebit(accountType, selectedAccountId) ? AccountService.getDefaultPaymentAccountId() : selectedAccountId, accountType, isPureWizard));
		return fragment;
	}

    /**
     * Determines if a default account can/must be selected.
     * @param accountType the type.
     * @param selectedAccountId currently selected.
     * @return true if this is a debit account and no account is selected.
     */
    private static boolean isDefaultDebit(AccountType accountType, String selectedAccountId) {
        // TextUtils.isEmpty is true for both null and "", so either counts as no selection.
        return accountType == AccountType.debit && TextUtils.isEmpty(selectedAccountId);
    }

    /**
     * Short form with the same defaults as newInstance: debit type and not a pure wizard.
     */
    protected static Bundle getArguments(String selectedAccountId){
        return getArguments(selectedAccountId, AccountType.debit, false);
    }
    protected static Bundle getArguments(String selectedAccountId, AccountType accountType, boolean isPureWizard) {
		Bundle arguments = new Bundle();
		arguments.putString(DATA_SELECTED_ACCOUNT_ID, selectedAccountId);
		arguments.putSerializable(DATA_ACCOUNT_TYPE, accountType);
        arguments.putBoolean(DATA_PURE_WIZARD, isPureWizard);
		return arguments;
	}
	
	/**
	 * onChanged fires on each list click, and onInitialized fires after loading for an account
	 * whose id equals the stored selection.
	 */
	public interface OnAccountSelectedListener{
		public void onChanged(AccountImpl account);
		public void onInitialized(AccountImpl account);
	}

	/**
	 * Each value picks a filter in dataLoaded, from plain lists (credit, debit, all) to derived
	 * ones: both is the intersection, giroDebit keeps giro-usable debit accounts, and the snapCash
	 * values keep accounts in the configured currency.
	 */
	public enum AccountType {
		credit, debit, all, both, giroDebit, snapCashDebit, snapCashCredit;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement both interfaces.
		selectedListener = (OnAccountSelectedListener)activity;
		navigationListener = (OnNavigationListener)activity;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wizard_accounts, container, false);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Saved state that fails the check is dropped, so the list starts empty instead of showing
		// restored data.
		savedInstanceState = isCorrectSavedInstanceState(savedInstanceState) ? savedInstanceState : null;
		AccountImpl[] accounts = null;
		final LoadMoreListView listView = (LoadMoreListView)getView().findViewById(android.R.id.list);
		// Load-more is off because one AccountsResponse brings the whole list.
		listView.setLoadMoreEnabled(false);
		adapter = createAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The selection lives in the arguments rather than a field, so getView and
				// updateNavigationHandling see it. The id is a String, so the later getString
				// calls read it back even though it is stored with putCharSequence.
				getArguments().putCharSequence(DATA_SELECTED_ACCOUNT_ID, adapter.getItem(position).getId());
				// Redraws the rows so only the clicked row's radio button is checked.
				adapter.notifyDataSetChanged();
				// Updates the wizard's right button now that an id is set.
				updateNavigationHandling();
				selectedListener.onChanged(adapter.getItem(position));
			}
		});
		listView.done();
		// Null when there is no usable saved state, so the adapter stays empty and isLoaded is
		// false until dataLoaded fills it.
		final AccountImpl[] allowedToUse = savedInstanceState == null ? null : MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_ACCOUNTS), AccountImpl.class);
		adapter.setAccounts(accounts = allowedToUse);
		updateNavigationHandling();
	}

	/**
	 * A new handler is built on each call. In wizard style the right button is enabled only while
	 * a non-empty id is stored.
	 */
	protected void updateNavigationHandling() {
        if (isPureWizard()){
            mNavigationHandling = NavigationButtonHandling.newWizardStyle(getView(), this, navigationListener);
            mNavigationHandling.getRight().setEnabled(!TextUtils.isEmpty(getArguments().getString(DATA_SELECTED_ACCOUNT_ID)));
        } else {
            mNavigationHandling = NavigationButtonHandling.newFormStyle(getView(), this, navigationListener);
        }
	}



	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the adapter's array, which is null if nothing was loaded yet.
		outState.putSerializable(DATA_ACCOUNTS, adapter.accounts);
	}

    private boolean isPureWizard() {
        return getArguments().getBoolean(DATA_PURE_WIZARD, false);
    }

    protected AccountAdapter createAdapter(){
		return new AccountAdapter();
	}
	
	protected class AccountAdapter extends BaseAdapter {
		private AccountImpl[] accounts;
		private AmountPreferences amountPreferences = AccountConfigurationProvider.getInstance().getAmountPreferences();

		@Override
		public int getCount() {
			// A null array means nothing is loaded, so the list shows no rows instead of throwing.
			return accounts == null ? 0 : accounts.length;
		}

		@Override
		public AccountImpl getItem(int position) {
			return accounts[position];
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, not account ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when there is no recycled row, so every field below must be set on
			// each call.
			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.wizard_select_two_lines_item, parent, false);
			}
			
			Account account = getItem(position);
			// Without an own name, the formatted id becomes the main text. The second line is
			// INVISIBLE rather than GONE, so the row keeps its height.
			if (TextUtils.isEmpty(account.getOwnName())){
				ViewHolder.getTextView(convertView, R.id.primaryLeft).setText(account.getFormattedId());
                ViewHolder.get(convertView, R.id.secondaryLeft).setVisibility(View.INVISIBLE);
			}
			else{
				ViewHolder.getTextView(convertView, R.id.primaryLeft).setText(account.getOwnName());
                TextView secondaryLeft = ViewHolder.getTextView(convertView, R.id.secondaryLeft);
                String formattedId = account.getFormattedId();
                String label = WizardAccountFragment.this.getString(R.string.payment_account_label)+" "+formattedId;
				secondaryLeft.setText(formattedId);
                // Screen readers hear the label followed by the id, while the screen shows only
                // the id.
                secondaryLeft.setContentDescription(label);
                ViewHolder.get(convertView, R.id.secondaryLeft).setVisibility(View.VISIBLE);
			}

            TextView primaryRight = ViewHolder.getTextView(convertView, R.id.primaryRight);
            String primaryAmountText = amountPreferences.getPrimaryAmountText(account);
            String label = WizardAccountFragment.this.getString(R.string.payment_amount_label) + " " + primaryAmountText;
            primaryRight.setText(primaryAmountText);
            primaryRight.setContentDescription(label);
			ViewHolder.getTextView(convertView, R.id.secondaryRight).setText(amountPreferences.getSecondaryAmountText(account));

            RadioButton selected = (RadioButton) ViewHolder.get(convertView, R.id.selected);
            // Checked only when the account id equals the stored id. A null or missing selection
            // leaves every row unchecked.
            selected.setChecked(account.getId().equals(getArguments().getString(DATA_SELECTED_ACCOUNT_ID)));
			if (mode == Mode.ReadOnly)
				enableControls(convertView, false);

            FrameLayout accountSelectFrame = (FrameLayout)ViewHolder.get(convertView, R.id.wizard_select_frame);
            // Disabled rows get the grey overlay. Enabled rows clear it explicitly because a
            // recycled view may still carry it from a disabled row.
            accountSelectFrame.setForeground(isEnabled(position) ? null : disabledForeground);
			return convertView;
		}

        /**
         * One drawable instance is shared by all disabled rows.
         */
        private Drawable disabledForeground = new ColorDrawable(0xaadddddd);

        @Override
        public boolean isEnabled(int position) {
            // Delegates to the fragment's hook, so the adapter keeps no enabled state of its own.
            return WizardAccountFragment.this.isEnabled(getItem(position));
        }

        public void setAccounts(AccountImpl[] accounts) {
			this.accounts = accounts;
		}
	}


    /**
     * Every account is selectable here; the adapter calls this for each row.
     */
    protected boolean isEnabled(Account account) {
        return true;
    }

    @Override
	protected TaskProvider<Void, AccountsResponse> getTaskProvider() {
		return new TaskProvider<Void, AccountsResponse>() {
			@Override
			public AbstractAsync.AsyncTaskWrapper<Void, AccountsResponse> loadData(AbstractResponseListener<AccountsResponse> task) {
				return AccountService.getAccounts(task);
			}

			@Override
			public void dataLoaded(AccountsResponse hash) {
				AccountImpl[] accounts;
				// Switching on a null value would throw NullPointerException, so the type argument
				// must be set, as every newInstance path does.
				switch ((AccountType)getArguments().getSerializable(DATA_ACCOUNT_TYPE)) {
					case credit:
						accounts = hash.getAllCreditableAccounts();
						break;
					case debit:
						accounts = hash.getDebetAccounts();
						break;
					case all:
						accounts = hash.getAccounts();
						break;
					case both:{
						// Keeps the debit accounts that are also creditable, in debit order,
						// matched by AccountImpl equality. For example, debit [A,B,C] and
						// creditable [B,C,D] give [B,C].
						Set<AccountImpl> set = new LinkedHashSet<AccountImpl>(Arrays.asList(hash.getDebetAccounts()));
						set.retainAll(new LinkedHashSet<AccountImpl>(Arrays.asList(hash.getAllCreditableAccounts())));
						accounts = set.toArray(new AccountImpl[0]);
						break;
					}
                    case giroDebit: {
                        // LinkedHashSet keeps response order and drops repeated entries.
                        Set<AccountImpl> set = new LinkedHashSet<AccountImpl>();
                        for (AccountImpl account : hash.getDebetAccounts()) {
                            if (account.mayUseInGiro()) set.add(account);
                        }
                        accounts = set.toArray(new AccountImpl[0]);
                        break;
                    }
                    case snapCashDebit:{
                        Set<AccountImpl> set = new LinkedHashSet<AccountImpl>();
                        for (AccountImpl account : hash.getDebetAccounts()){
                            // Only debit accounts whose currency equals the configured currency
                            // are kept.
                            if (account.getCurrency().equals(MobilebankConfiguration.getInstance().getCurrency())) set.add(account);
                        }
                        accounts = set.toArray(new AccountImpl[0]);
                        break;
                    }
                    case snapCashCredit:{
                        Set<AccountImpl> set = new LinkedHashSet<AccountImpl>();
                        // Uses getCreditAccounts, unlike credit and both, which use
                        // getAllCreditableAccounts.
                        for (AccountImpl account : hash.getCreditAccounts()){
                            if (account.getCurrency().equals(MobilebankConfiguration.getInstance().getCurrency())) set.add(account);
                        }
                        accounts = set.toArray(new AccountImpl[0]);
                        break;
                    }
                    // Every enum value has a case above, so this is reached only if a new value is
                    // added without its own case.
                    default:
						accounts = hash.getDebetAccounts();
				}
                // Applies the default after loading for every account type, so a credit fragment
                // created with an empty id also ends up preselecting the default payment account.
                if (TextUtils.isEmpty(getArguments().getString(DATA_SELECTED_ACCOUNT_ID))){
					getArguments().putString(DATA_SELECTED_ACCOUNT_ID, AccountService.getDefaultPaymentAccountId());
				}
                adapter.setAccounts(accounts);
                adapter.notifyDataSetChanged();
				// onInitialized fires for each account whose id matches. If the filtered list has
				// no match, the listener is not called, even though the id stays stored.
				if (!TextUtils.isEmpty(getArguments().getString(DATA_SELECTED_ACCOUNT_ID)))
					for (AccountImpl account : accounts) {
						if (account.getId().equals(getArguments().getString(DATA_SELECTED_ACCOUNT_ID)))
							selectedListener.onInitialized(account);
					}
				// Refreshes the right button, because a default id may have just been filled in.
				updateNavigationHandling();
			}
		};
	}

	@Override
	protected boolean isLoaded() {
		// True once the adapter holds an array, whether it was restored or loaded; an empty array
		// still counts as loaded.
		return adapter.accounts != null;
	}

	/**
	 * Does nothing, so the stored selection and the loaded accounts stay as they are.
	 */
	public void reset() {
	}
}
