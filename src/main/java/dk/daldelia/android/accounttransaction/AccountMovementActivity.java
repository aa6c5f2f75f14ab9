/*
 * Shows the movements of one or more accounts, one pager page per account, with a line indicator
 * between pages. A headless worker fragment loads the accounts: once it reports ready,
 * onWorkerReady asks it for them, and it hands them back through setAccounts, which opens the page
 * of the account id from the launching intent. A State object from the configuration provider
 * builds each page's list fragment and the options menu, and its menu items are shown or hidden
 * for whichever account is selected. Account resets and future payment changes only set a restart
 * flag, and onResume then finishes this screen and launches it again. The transaction list travels
 * to and from the details screen through a session attribute.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.Refreshable;
import dk.daldelia.android.SessionKey;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.SharedAgreementAccount;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.accounttransaction.model.FuturePaymentListItem;
import dk.daldelia.android.accounttransaction.model.Reservation;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.service.FuturePaymentService;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.accounttransaction.spendingoverview.recategorization.SpendingOverviewRecategorizationListActivity;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAccountsChanged;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

public class AccountMovementActivity extends AbstractTaskActivity implements Refreshable, AccountMovementWorker.Callback,
		AbstractAccountMovementListFragment.Callback, AccountService.OnAccountReset, SpendingOverviewService.Callback,
		FuturePaymentService.Callback {

	/**
	 * Tag under which onCreate adds the worker fragment and getWorker finds it again.
	 */
	private static final String TAG_MOVEMENT_WORKER = AccountMovementActivity.class.getSimpleName() + ".TAG_MOVEMENT_WORKER";
	/**
	 * Intent extra holding the id of the account whose page opens first.
	 */
	private static final String DATA_ACCOUNT = AccountMovementActivity.class.getSimpleName() + "intent_account";
	/**
	 * Intent extra holding the group index; readers default to -1 when it is absent.
	 */
	private static final String DATA_GROUP_INDEX = AccountMovementActivity.class.getSimpleName() + "INTENT_AGREEMENT_NUMBER";


	/**
	 * Saved-state keys; DATA_CLEAR_CACHE is written to the saved bundle, but onCreate reads the
	 * flag only from the intent.
	 */
	private static final String DATA_ACCOUNT_LIST = AccountMovementActivity.class.getSimpleName() + "saved_account_list";
	private static final String DATA_ACCOUNT_INDEX = AccountMovementActivity.class.getSimpleName() + "saved_index";
	private static final String DATA_CLEAR_CACHE = AccountMovementActivity.class.getSimpleName() + "clear_cache";
	private static final String DATA_OVERLAY_CLOSED = AccountMovementActivity.class.getSimpleName() + ".DATA_OVERLAY_CLOSED";


	private AccountAdapter mAdapter;
	/**
	 * Transaction list returned by the details screen while the current page had no fragment yet;
	 * getUpdatedTransactionList hands it out once and then clears it.
	 */
	private Transaction[] transactionsFromResult;
	/**
	 * Set by the reset and future payment callbacks and acted on in the next onResume, so the
	 * restart happens when the screen is visible again.
	 */
	private boolean restart = false;
	// If true indicates that the user has clicked somewhere on the screen so the overlay will not be shown.
	private boolean mOverlayClosed = false;
	/**
	 * Passed to every page fragment the State creates.
	 */
	private boolean sharedFavouriteAccount = false;
	/**
	 * Clear-cache flag from the launching intent, passed to every page fragment the adapter
	 * creates.
	 */
	private boolean mClearCache = false;

	/**
	 * Must be set before the adapter creates pages or the menu is built, because both call into
	 * it.
	 */
	private State state = null;



	/**
	 * accountId picks the first page, groupIndex -1 means normal mode and any larger value shared
	 * favourite mode, and clearCache is passed on to the page fragments.
	 */
	public static Intent getLauncherIntent(Context context, String accountId, int groupIndex, boolean clearCache) {
		Intent intent = new Intent(context, AccountMovementActivity.class);
		intent.putExtra(DATA_ACCOUNT, accountId);
		intent.putExtra(DATA_GROUP_INDEX, groupIndex);
		intent.putExtra(DATA_CLEAR_CACHE, clearCache);
		return intent;
	}


	@Override
	protected int getTitleId() {
		// The title stays empty until updateTitleAndMenu sets it from the selected account.
		return R.string.emptyString;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each of these registrations is undone in onDestroy.
		AccountService.registerOnAccountResetListener(this);
		SpendingOverviewService.registerCategoryChanged(this);
		GenericListener.registerListener(this, FuturePaymentService.Callback.class);

		// Fetched before the adapter exists, because getItem calls state.newMovementListInstance.
		state = getState();

		if (mAdapter == null) {
			mAdapter = new AccountAdapter();
		}
		getViewPager().setAdapter(mAdapter);

		getLinePageIndicator().setViewPager(getViewPager());
		// Keeps the title, subtitle and menu in step with the account on the page the user swiped
		// to.
		getLinePageIndicator().setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (mAdapter != null) {
					updateTitleAndMenu(getSelectedAccount());
				}
			}
		});

		// After recreation the fragment manager brings back the earlier worker, so a new one is
		// added only when none is found by tag.
		if (getWorker() == null) {
			getSupportFragmentManager().beginTransaction().add(AccountMovementWorker.newInstance(), TAG_MOVEMENT_WORKER).commit();
		}

		AccountImpl[] accounts = null;
		int accountIndex = 0;
		// After recreation the accounts, page index and overlay flag come from the bundle, so
		// pages can be shown before the worker answers.
		if (savedInstanceState != null) {
			Object obj = savedInstanceState.get(DATA_ACCOUNT_LIST);
			accounts = MobilebankApplication.getArray(obj, AccountImpl.class);
			accountIndex = savedInstanceState.getInt(DATA_ACCOUNT_INDEX);
			mOverlayClosed = savedInstanceState.getBoolean(DATA_OVERLAY_CLOSED, false);
		}

		// Read from the intent on every create; the value saved in onSaveInstanceState is not read
		// back here.
		mClearCache = getIntent().getBooleanExtra(DATA_CLEAR_CACHE, false);

		// A group index > -1 means a single shared favourite account is shown.
		int index = getIntent().getIntExtra(DATA_GROUP_INDEX, -1);
		sharedFavouriteAccount = index > -1;

		// On a fresh start accounts stays null and the pager stays empty until the worker calls
		// setAccounts.
		if (accounts != null) {
			setAccounts(accounts, accountIndex);
		}

		// The overlay is skipped once the user has closed it; overlayClosed sets the flag, and
		// onSaveInstanceState carries it across recreation.
		if (!mOverlayClosed) {
			insertOverlay(new Overlay() {

				@Override
				public int getResourceId() {
					return R.layout.overlay_account_movements;
				}

				@Override
				public boolean onlyShowOnce() {
					return false;
				}

				@Override
				public void overlayClosed() {
					mOverlayClosed = true;
				}

			});
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applies a restart requested while the screen was in the background.
		if (restart) {
			restartActivity(false);
		}

		// Shows progress again for a load still running after a pause or recreation; done() hides
		// it.
		if (getWorker().isRunning()) {
			showProgressIndicator();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// createOptionsMenu stores the menu items that adjustMenu toggles, so it must run first;
		// before it runs, adjustMenu finds null items and changes nothing.
		state.createOptionsMenu(menu, getMenuInflater());

		if (getSelectedAccount() != null) {
			state.adjustMenu(getSelectedAccount());
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Account selectedAccount = getSelectedAccount();
		if (selectedAccount == null) {
			// We have not retrieved any accounts yet. Return false.
			return false;
		}
		// Actions are resolved against the selected page's account; ids this method does not
		// handle fall through to the superclass.
		boolean consumed = actionItemSelected(item.getItemId(), selectedAccount.getAccountNumberQuery(),
				selectedAccount.getOwnName());

		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	private void restartActivity(boolean fetchAccounts) {

		finish();
		// Passes -1 as group index, so the restarted screen never opens in shared favourite mode.
		// fetchAccounts becomes its clear-cache flag. The selected account's id picks the page to
		// reopen; without one, the account id from the launching intent is used.
		AccountImpl selected = getSelectedAccount();
		String accountId = selected != null ? selected.getId() : getIntent().getStringExtra(DATA_ACCOUNT);
		// finish() is called before the launch, so the current instance does not stay on the back
		// stack.
		startActivity(AccountMovementActivity.getLauncherIntent(getApplicationContext(), accountId, -1,
				fetchAccounts));

	}

	/**
	 * Called by the worker once it can load; it answers through setAccounts and done.
	 */
	@Override
	public void onWorkerReady() {
		int index = getIntent().getIntExtra(DATA_GROUP_INDEX, -1);
		// If index > -1 the user has selected a single shared favourite account.
		getWorker().getAccounts(index);
	}

	@Override
	protected PagerType getPagerType() {
		return PagerType.LineIndicator;
	}

	@Override
	public void refresh() {
		// Only asks the worker to clear its account cache; when no worker is found nothing
		// happens.
		clearCacheAndRefreshList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as a Serializable Integer; onCreate reads it back with getInt.
		Integer index = getViewPager().getCurrentItem();
		outState.putSerializable(DATA_ACCOUNT_INDEX, index);
		// Null when no accounts had loaded yet; onCreate then leaves the pager empty.
		outState.putSerializable(DATA_ACCOUNT_LIST, mAdapter.getAccounts());
		outState.putBoolean(DATA_OVERLAY_CLOSED, mOverlayClosed);
		outState.putBoolean(DATA_CLEAR_CACHE, mClearCache);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result code from transaction details activity.
		if (requestCode == MovementDetailsActivity.REQUEST_CODE_MOVEMENTDETAILS) {

			// The list stored by onTransactionSelected is read and removed, so it is used once.
			Transaction[] temp = (Transaction[]) MobilebankApplication.getSessionAttribute(SessionKey.CURRENT_TRANSACTION_LIST);
			MobilebankApplication.removeSessionAttribute(SessionKey.CURRENT_TRANSACTION_LIST);

			AbstractAccountMovementListFragment fragment = mAdapter.getRegisteredFragment(getViewPager().getCurrentItem());
			if (fragment == null) {
				// Fragment does not exist, update when the fragment is created.
				transactionsFromResult = temp;
			} else {
				transactionsFromResult = null;
				fragment.setNewTransactionsList(temp);
			}

		} else if (requestCode == AccountMovementUpdateNameActivity.REQUEST_CODE_ACCOUNTNAME_UPDATE) {
			// Only the title changes, and only while the page fragment exists; the adapter's
			// account object keeps its old name.
			if (resultCode == RESULT_OK && data != null) {
				// Getting the registered child fragment.
				AbstractAccountMovementListFragment fragment = mAdapter.getRegisteredFragment(getViewPager().getCurrentItem());
				if (fragment != null) {
					Bundle extras = data.getExtras();
					String newAccountName = extras.getString(AccountMovementUpdateNameActivity.DATA_NEW_ACCOUNT_NAME, "");
					setTitle(newAccountName);
				}
			}
		} else if (requestCode != SpendingOverviewRecategorizationListActivity.REQUEST_CODE_RECATEGORIZATION && resultCode == RESULT_OK) {
			// Any other screen that returns RESULT_OK, such as the transfer, giro, payment and
			// SnapCash screens started with request code 0, triggers a refresh; recategorization
			// results never do.
			refresh();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		AccountService.unregisterOnAccountResetListener(this);
		SpendingOverviewService.unregisterCategoryChanged(this);
		GenericListener.unregisterListener(this, FuturePaymentService.Callback.class);
	}

	/*
	 * ============================ Private
	 * =========================================
	 */
	private void setAccounts(AccountImpl[] accounts, int index) {
		// A saved index past the end falls back to the first page; for example index 3 with 2
		// accounts opens page 0.
		if (index >= accounts.length) {
			index = 0;
		}
		mAdapter.setAccounts(accounts);
		getViewPager().setCurrentItem(index);
		// An empty array still clears the pager, but there is no account to take the title from.
		if (accounts.length > 0) {
			updateTitleAndMenu(accounts[index]);
		}
	}

	/*
	 * ============================ AccountMovementWorker.Callback
	 * =========================================
	 */
	@Override
	public void setAccounts(AccountImpl[] accounts) {
		// Accounts are applied only when the intent carries an account id; the first account with
		// that id opens, and with no match page 0 opens.
		if (getIntent().getStringExtra(DATA_ACCOUNT) != null) {
			int index = 0;
			for (int i = 0; i < accounts.length; i++) {
				if (accounts[i].getId().equals(getIntent().getStringExtra(DATA_ACCOUNT))) {
					index = i;
					break;
				}
			}


			setAccounts(accounts, index);

		}
	}

	@Override
	public void done() {
		hideProgressIndicator();
	}

	/*
	 * ============================ AbstractAccountMovementListFragment.Callback
	 * =========================================
	 */
	@Override
	public void onTransactionSelected(int position, Transaction[] transactions, boolean callToNationwide) {
		// The details screen reads the list under this key, and onActivityResult takes it back
		// under the same key.
		MobilebankApplication.setAttribute(SessionKey.CURRENT_TRANSACTION_LIST, transactions);
		Intent launcherIntent;
		launcherIntent = MovementDetailsActivity.getLauncherIntent(this, position, false, callToNationwide);
		// A null launcher intent means no screen is opened for the selection.
		if (launcherIntent != null) {
			startActivityForResult(launcherIntent, MovementDetailsActivity.REQUEST_CODE_MOVEMENTDETAILS);
		}
	}

	@Override
	public void onReservationSelected(int position, Reservation[] reservations) {
		Intent launcherIntent = ReservationDetailsActivity.getLauncherIntent(this, reservations, position);
		if (launcherIntent != null) {
			startActivity(launcherIntent);
		}
	}

	@Override
	public void onFuturePaymentSelected(int position, String accountNumberQuery, FuturePaymentListItem[] futurePaymentItems) {
		Intent launcherIntent = FuturePaymentDetailsActivity.getLauncherIntent(this, position, accountNumberQuery,
				futurePaymentItems);
		if (launcherIntent != null) {
			startActivity(launcherIntent);
		}
	}

	/**
	 * May be null until onCreate has added the worker and the transaction has been committed.
	 */
	private AccountMovementWorker getWorker() {
		return (AccountMovementWorker) getSupportFragmentManager().findFragmentByTag(TAG_MOVEMENT_WORKER);
	}

	private void clearCacheAndRefreshList() {
		if (getWorker() != null) {
			getWorker().clearAccountCache();
		}
	}

	private void updateTitleAndMenu(Account account) {
		// Shows the own name when present and otherwise the formatted id, which is always the
		// subtitle; with an empty own name both lines show the formatted id.
		setTitle(TextUtils.isEmpty(account.getOwnName()) ? account.getFormattedId() : account.getOwnName());
		setSubtitle(account.getFormattedId());

		state.adjustMenu(account);
	}

	/**
	 * Returns true for each handled menu id; the account is looked up again in AccountService by
	 * accountNumberQuery.
	 */
	private boolean actionItemSelected(int itemId, String accountNumberQuery, String ownName) {


		if (itemId == R.id.action_edit) {

			AccountImpl impl = AccountService.getAccountById(accountNumberQuery);

			Intent intent = AccountMovementUpdateNameActivity.getLauncherIntent(getMobilbankApplication(), impl);
			startActivityForResult(intent, AccountMovementUpdateNameActivity.REQUEST_CODE_ACCOUNTNAME_UPDATE);

			return true;
		}

		if (itemId == R.id.action_info) {

			AccountImpl account = AccountService.getAccountById(accountNumberQuery);
			// Only an account that is found and may not show terms gets the toast; an account that
			// is not found still opens the terms screen.
			if (account != null && !account.mayShowAccountTerms()) {
				DefaultToast.createText(this, R.string.account_noAccountTerms_label, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = AccountTermsActivity.getLauncherIntent(this, account, ownName);
				startActivity(intent);
			}

			return true;
		}

		if (itemId == R.id.action_transfer) {

			Intent intent = state.getTransferLauncherIntent(this, getSelectedAccount());
			// Request code 0 routes a RESULT_OK reply to the refresh branch of onActivityResult.
			startActivityForResult(intent, 0);

			return true;
		}

		if (itemId == R.id.action_giro) {

			Intent giroIntent;
			AccountImpl account = AccountService.getAccountById(accountNumberQuery);
			// An account that may not be used for giro opens the giro screen without a preselected
			// account.
			if (account != null && !account.mayUseInGiro()) {
				giroIntent = state.getGiroLauncherIntent(this);
			} else {
				giroIntent = state.getGiroLauncherIntent(this, accountNumberQuery);
			}
			startActivityForResult(giroIntent, 0);

			return true;
		}

		if (itemId == R.id.action_payment) {
			Intent paymentIntent = getBankConfiguration().getPaymentNoIntent(this, accountNumberQuery);
			startActivityForResult(paymentIntent, 0);
			return true;
		}

		if (itemId == R.id.action_snapcash) {
			Intent snapCashIntent = getBankConfiguration().getSnapcashIntent(this, accountNumberQuery);
			startActivityForResult(snapCashIntent, 0);
			return true;
		}

		return false;
	}

	@Override
	public void accountReset() {
		// The restart is deferred to onResume.
		restart = true;
	}

	/**
	 * A future payment was changed on its details screen (started with startActivity): like
	 * accountReset, the screen is shown again on return, with the future payments fetched anew.
	 */
	@Override
	public void futurePaymentDetailsDeleted() {
		restart = true;
	}

	@Override
	public void futurePaymentDetailsStopped() {
		restart = true;
	}

	@Override
	public void futurePaymentDetailsRestored() {
		restart = true;
	}

	/**
	 * Paying books the amount on the account, so the accounts (balances) are fetched again; the
	 * account reset that follows restarts this screen.
	 */
	@Override
	public void futurePaymentDetailsPayed() {
		// Tells every registered OnAccountsChanged listener that the accounts changed.
		GenericListener.notify(new GenericListener.Visitor<OnAccountsChanged>() {
			@Override
			public void visit(OnAccountsChanged listener) {
				listener.onAccountsChanged();
			}
		}, OnAccountsChanged.class);
	}

	protected State getState() {
		// Protected so a subclass can supply a different State.
		return AccountTransactionConfigurationProvider.getInstance().getAccountMovementState();
	}

	/**
	 * One page per account; getItem asks the State for a new list fragment whenever the pager
	 * needs one, and the count is 0 until accounts are set.
	 */
	private class AccountAdapter extends MobilbankFragmentStatePagerAdapter<AbstractAccountMovementListFragment> {

		private AccountImpl[] accounts;

		public AccountAdapter() {
			super(getSupportFragmentManager());
		}

		public AccountImpl[] getAccounts() {
			return accounts;
		}

		public void setAccounts(AccountImpl[] accounts) {
			// Both the pager and the line indicator are told, so the page count and the indicator
			// stay in step.
			this.accounts = accounts;
			notifyDataSetChanged();
			getLinePageIndicator().notifyDataSetChanged();
		}

		@Override
		public AbstractAccountMovementListFragment getItem(int position) {
			// Every page is created with the collapsed view requested; a State may ignore this.
			AbstractAccountMovementListFragment fragment = state.newMovementListInstance(accounts[position], true,
					sharedFavouriteAccount, mClearCache);
			return fragment;
		}

		@Override
		public int getCount() {
			return accounts == null ? 0 : accounts.length;
		}


	}

	/**
	 * Returns the account at the current pager position, or null while no accounts are loaded.
	 */
	protected AccountImpl getSelectedAccount() {
		if (mAdapter == null || mAdapter.getAccounts() == null || mAdapter.getAccounts().length == 0) {
			return null;
		}
		return mAdapter.getAccounts()[getViewPager().getCurrentItem()];
	}

	@Override
	public void onReset() {

	}

	public boolean isSharedFavouriteAccount() {
		return sharedFavouriteAccount;
	}

	@Override
	public Transaction[] getUpdatedTransactionList(AbstractAccountMovementListFragment fragment) {
		// One-shot handoff: the list is returned once and then cleared.
		if (mAdapter == null || transactionsFromResult == null) {
			return null;
		}

		Transaction[] temp = transactionsFromResult;
		transactionsFromResult = null;
		return temp;
	}

	/**
	 * Per-bank behaviour: which list fragment each page uses, which menu is inflated and how it is
	 * adjusted, and how the transfer and giro screens are launched.
	 */
	public static interface State {

		AbstractAccountMovementListFragment newMovementListInstance(final Account account, final boolean hasCollapsedView,
				final boolean isSharedAgreementAccount, boolean clearCache);

		void createOptionsMenu(Menu menu, MenuInflater inflater);

		void adjustMenu(Account account);

		Intent getTransferLauncherIntent(Context context, AccountImpl account);

		Intent getGiroLauncherIntent(Context context);

		Intent getGiroLauncherIntent(Context context, String accountNumberQuery);

	}

	/**
	 * Uses account_menu: transfer and giro are shown only for debit accounts, and edit is hidden
	 * for shared agreement accounts.
	 */
	public static abstract class DKState implements State {

		private MenuItem itemTransfer;
		private MenuItem itemGiro;
		private MenuItem itemEdit;

		@Override
		public AbstractAccountMovementListFragment newMovementListInstance(final Account account,
				final boolean hasCollapsedView, final boolean isSharedAgreementAccount, boolean clearCache) {
			// The shared-account flag is not passed to this fragment.
			return DKAccountMovementListFragment.newInstance(account, hasCollapsedView, clearCache);
		}

		@Override
		public void createOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.account_menu, menu);

			itemTransfer = menu.findItem(R.id.action_transfer);
			itemGiro = menu.findItem(R.id.action_giro);
			itemEdit = menu.findItem(R.id.action_edit);
		}

		@Override
		public void adjustMenu(Account account) {
			if (itemTransfer != null) {
				itemTransfer.setVisible(account.isDebetAccount());
			}
			if (itemGiro != null) {
				itemGiro.setVisible(account.isDebetAccount());
			}
			if (itemEdit != null) {
				if (account == null || account instanceof SharedAgreementAccount) {
					itemEdit.setVisible(false);
				} else {
					itemEdit.setVisible(true);
				}
			}

		}
	}

	/**
	 * Uses account_menu_no, where payment takes the place of giro; shows transfer and payment only
	 * for debit accounts.
	 */
	public static abstract class NOState implements State {

		private MenuItem itemTransfer;
		private MenuItem itemPayment;
		private MenuItem itemEdit;

		@Override
		public AbstractAccountMovementListFragment newMovementListInstance(final Account account,
				final boolean hasCollapsedView, final boolean isSharedAgreementAccount, boolean clearCache) {
			// The third argument is always false.
			return NOAccountMovementListFragment.newInstance(account, hasCollapsedView, false, isSharedAgreementAccount,
					clearCache);
		}

		@Override
		public void createOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.account_menu_no, menu);

			itemTransfer = menu.findItem(R.id.action_transfer);
			itemPayment = menu.findItem(R.id.action_payment);
			itemEdit = menu.findItem(R.id.action_edit);
		}

		@Override
		public void adjustMenu(Account account) {
			if (itemTransfer != null) {
				itemTransfer.setVisible(account.isDebetAccount());
			}
			if (itemPayment != null) {
				itemPayment.setVisible(account.isDebetAccount());
			}
			if (itemEdit != null) {
				if (account == null || account instanceof SharedAgreementAccount) {
					itemEdit.setVisible(false);
				} else {
					itemEdit.setVisible(true);
				}
			}

		}
	}

	/**
	 * Adds SnapCash, shown only for debit accounts; its itemEdit refers to the same menu item as
	 * the parent's private field and gets the same rule.
	 */
	public static abstract class EikaState extends NOState {

		private MenuItem itemSnapCash;
		private MenuItem itemEdit;

		@Override
		public void adjustMenu(Account account) {
			super.adjustMenu(account);
			if (itemSnapCash != null) {
				itemSnapCash.setVisible(account.isDebetAccount());
			}
			if (itemEdit != null) {
				if (account == null || account instanceof SharedAgreementAccount) {
					itemEdit.setVisible(false);
				} else {
					itemEdit.setVisible(true);
				}
			}
		}

		@Override
		public void createOptionsMenu(Menu menu, MenuInflater inflater) {
			// The parent inflates the menu first, so the items looked up below are already in it.
			super.createOptionsMenu(menu, inflater);
			itemSnapCash = menu.findItem(R.id.action_snapcash);
			itemEdit = menu.findItem(R.id.action_edit);
		}
	}

	/**
	 * Credit accounts: after the parent's rules, transfer, payment and SnapCash are always hidden,
	 * while edit follows the shared-agreement rule.
	 */
	public static abstract class EikaCreditState extends NOState {

		private MenuItem itemTransfer;
		private MenuItem itemPayment;
		private MenuItem itemSnapCash;
		private MenuItem itemEdit;

		@Override
		public AbstractAccountMovementListFragment newMovementListInstance(final Account account,
				final boolean hasCollapsedView, final boolean isSharedFavouriteAccount, boolean clearCache) {
			// Credit accounts never use the collapsed view.
			return NOAccountMovementListFragment.newInstance(account, false, false, isSharedFavouriteAccount, clearCache);
		}

		@Override
		public void adjustMenu(Account account) {
			super.adjustMenu(account);
			if (itemTransfer != null) {
				itemTransfer.setVisible(false);
			}
			if (itemPayment != null) {
				itemPayment.setVisible(false);
			}
			if (itemSnapCash != null) {
				itemSnapCash.setVisible(false);
			}
			if (itemEdit != null) {
				if (account == null || account instanceof SharedAgreementAccount) {
					itemEdit.setVisible(false);
				} else {
					itemEdit.setVisible(true);
				}
			}
		}

		@Override
		public void createOptionsMenu(Menu menu, MenuInflater inflater) {
			super.createOptionsMenu(menu, inflater);
			itemTransfer = menu.findItem(R.id.action_transfer);
			itemPayment = menu.findItem(R.id.action_payment);
			itemSnapCash = menu.findItem(R.id.action_snapcash);
			itemEdit = menu.findItem(R.id.action_edit);
		}
	}

	@Override
	public void onCategoryChanged() {
		// A category change only requests an app-wide refresh; the pages are not rebuilt here.
		MobilebankApplication.userRequestedRefresh();
	}

	@Override
	public void onAccountCacheCleared() {
		// Restart with a cleared cache so all account requests are redone.
		AccountService.unregisterOnAccountResetListener(this);
		// restartActivity(true) launches the new screen with its clear-cache flag set.
		MobilebankApplication.userRequestedRefresh();
		restartActivity(true);
	}

	@Override
	protected boolean isSecure() {
		return true;
	}

	@Override
	protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
		return true;
	}

	@Override
	protected boolean showActionbarUp() {
		return true;
	}


}
