/*
 * Wizard-style activity that creates or edits one transfer across swipeable pages supplied by a
 * subclass's TransferAdapter. The TransferViewModel taken from the intent, or a new one, is
 * changed in place by the listener callbacks that each page fragment fires. The current page and
 * the edit mode are kept as intent extras, not fields, so they are always read back through
 * getIntent(). Back press and the done path put the transfer into a RESULT_OK result. nextPage()
 * moves one page forward, or saves and finishes on the last page.
 */
package dk.daldelia.android.transfer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.sharedpayment.AbstractAmountFragment;
import dk.daldelia.android.sharedpayment.AbstractDateFragment;
import dk.daldelia.android.sharedpayment.AmountFragment;
import dk.daldelia.android.sharedpayment.DateFragment;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.MessageFragment;
import dk.daldelia.android.sharedpayment.outbox.OutboxDetailsActivityDK;
import dk.daldelia.android.util.MobilbankPageFragmentStatePagerAdapter;
import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.OnNavigationListener;

import org.joda.time.LocalDate;

/**
 * Transfer activity with swipe pages to create or edit a transfer
 */
@Deprecated
public abstract class AbstractTransferEditActivity extends AbstractTaskActivity
implements WizardAccountFragment.OnAccountSelectedListener, EditDoneInterface,
AbstractAmountFragment.OnAmountChangedListener, 
AbstractDateFragment.OnDateChangedListener,
AbstractTextFragment.Callback, 
AbstractTransferReceiverAccountFragment.OnReceiverAccountListener, 
OnNavigationListener {
	
	/**
	 * editModePosition is the pager index a page has in edit mode, and -1 marks a page that has
	 * none. For example, opening TRANSFER_DATE for a new transfer selects item 2 (its ordinal),
	 * but in edit mode it selects item 1.
	 */
	@Deprecated
	public enum Page {
		SENDER_ACCOUNT(R.string.transfer_debitAccount_title),
		AMOUNT(R.string.transfer_amount_label, 0),
		TRANSFER_DATE(R.string.transfer_date_label, 1),
		SENDER_MESSAGE(R.string.transfer_senderMessage_placeholder),
		RECEIVER_ACCOUNT(R.string.transfer_receiver_title),
		RECEIVER_MESSAGE(R.string.transfer_receiverMessage_placeholder),
		CREDITOR_REFERENCE(R.string.transfer_creditorReference_title),
		END_TO_END(R.string.transfer_endToEndReference_title);
		
		private final int titleId;
		
		private final int editModePosition;
		
		/**
		 * Delegates with -1, so pages built this way report isEditable() as false.
		 */
		private Page(int titleId) {
			this(titleId, -1);
		}
		
		private Page(int titleId, int editModePosition) {
			this.titleId = titleId;
			this.editModePosition = editModePosition;
		}
		
		int getTitleId() {
			return titleId;
		}
		
		int getEditModePosition() {
			return editModePosition;
		}
		
		boolean isEditable() {
			return this.editModePosition != -1;
		}
	}
	
	/**
	 * Extra keys are prefixed with the class name so they cannot clash with other extras on the
	 * same intent.
	 */
	private final static String DATA_PAGE = AbstractTransferEditActivity.class.getName() + ".Page";
	private final static String DATA_MODE = AbstractTransferEditActivity.class.getName() + ".Mode";
	
	private TransferViewModel transfer;
	private TransferAdapter adapter;
	private TransferActivity.State state;

	/**
	 * Same as the four-argument overload with EditMode.New.
	 */
	static Intent addExtras(Intent intent, TransferViewModel transferViewModel, Page page) {
		intent.putExtra(OutboxDetailsActivityDK.DATA_TRANSFER, transferViewModel);
		intent.putExtra(DATA_PAGE, page);
		intent.putExtra(DATA_MODE, EditMode.New);
		return intent;
	}
	
	static Intent addExtras(Intent intent, TransferViewModel transferViewModel, Page page, EditMode editMode) {
		intent.putExtra(OutboxDetailsActivityDK.DATA_TRANSFER, transferViewModel);
		intent.putExtra(DATA_PAGE, page);
		intent.putExtra(DATA_MODE, editMode);
		return intent;
	}

	/**
	 * Returns title id of transfer
	 */
	@Override
	protected int getTitleId() {
		return R.string.transfer_title;
	}
	
	public static TransferViewModel parseTransfer(Intent intent) {
		return (TransferViewModel) intent.getSerializableExtra(OutboxDetailsActivityDK.DATA_TRANSFER);
	}
	
	@Override
	protected PagerType getPagerType() {
		return PagerType.LineIndicator;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		state = TransferConfigurationProvider.getTransferConfiguration().getTransferState();
		// Starts on the sender account title; onPageSelected replaces it once pages are selected.
		getSupportActionBar().setSubtitle(Page.SENDER_ACCOUNT.getTitleId());
		transfer = (TransferViewModel) getIntent().getSerializableExtra(OutboxDetailsActivityDK.DATA_TRANSFER);
		// With no transfer in the intent, the wizard starts from an empty model.
		if(transfer == null) {
			transfer = new TransferViewModel();
		}
		getViewPager().setAdapter(adapter = getTransferAdapter());
		getLinePageIndicator().setViewPager(getViewPager());
		getLinePageIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Falls back to the stored page when the adapter has no page at this position.
				// Writing it back keeps getCurrentPage() in step with the visible page.
				Page page = adapter.getPage(position) != null ? adapter.getPage(position) : getCurrentPage();
				getIntent().putExtra(DATA_PAGE, page);
				getSupportActionBar().setSubtitle(page.getTitleId());
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int scrollState) {
				
			}
		});
		getViewPager().setCurrentItem(getInitialViewPagerItem());
	}
	
	int getInitialViewPagerItem() {
		// In new mode pager indices match Page ordinals; in edit mode the reduced page set uses
		// each page's editModePosition.
		return isNew() ? getCurrentPage().ordinal() : getCurrentPage().getEditModePosition();
	}
	
	@Override
	public void onBackPressed() {
		// The result must be set before super finishes the activity, or the caller would not
		// receive the edited transfer.
		saveResult();
		super.onBackPressed();
	}
	
	public void setMode(EditMode editMode) {
		getIntent().putExtra(DATA_MODE, editMode);
	}
	
	protected EditMode getMode() {
		return (EditMode) getIntent().getSerializableExtra(DATA_MODE);
	}
	
	protected boolean isEdit() {
		return getMode() == EditMode.Edit;
	}
	
	protected boolean isNew() {
		return getMode() == EditMode.New;
	}
	
	protected TransferViewModel getTransfer() {
		return transfer;
	}
	
	protected TransferActivity.State getState() {
		return state;
	}
	
	Page getCurrentPage() {
		return (Page) getIntent().getSerializableExtra(DATA_PAGE);
	}
	
	@Override
	public void onInitialized(AccountImpl debtorAccount) {
		// A null account clears the debtor id as well as the account.
		transfer.getDebtorResource().setAccount(debtorAccount);
		transfer.getDebtorResource().setId(debtorAccount != null ? debtorAccount.getId() : null);
		if(adapter.getAmountFragment() != null) {
			adapter.getAmountFragment().setAccount(debtorAccount);
			// Converts an already entered amount to the new debtor account's currency, and only
			// while the amount page exists.
			if(transfer.getAmount() != null && debtorAccount != null) {
				transfer.setAmount(transfer.getAmount().changeCurrency(debtorAccount.getCurrency()));
			}
		}
		if(adapter.getReceiverAccountFragment() != null) {
			// Tells the receiver page which sender account id is chosen, or null when there is
			// none.
			adapter.getReceiverAccountFragment().setSenderAccount(debtorAccount != null ? debtorAccount.getId() : null);
		}
	}
	
	@Override
	public void onChanged(AccountImpl debtorAccount) {
		// A user's account change does the same work as initialization and then moves on.
		onInitialized(debtorAccount);
		nextPage();
	}
	
	@Override
	public void onEditDoneOrNext() {
		saveResult();
		finish();
	}
	
	@Override
	public void onEditNext() {
		nextPage();
	}
	
	@Override
	public void onAmountChanged(long value, boolean doneOrNext) {
		// An existing amount keeps its currency and only its value changes; otherwise a default
		// amount is created from the value.
		if(transfer.getAmount() != null) {
			transfer.setAmount(transfer.getAmount().changeValue(value));
		} else {
			transfer.setAmount(Amount.createDefaultAmount(value));
		}
	}
	
	private void nextPage() {
		// With 3 pages and current item 2, 2 + 1 < 3 is false, so the wizard saves and finishes
		// instead of moving.
		if(getViewPager().getCurrentItem() + 1 < adapter.getCount()) {
			getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1);
		} else {
			onEditDoneOrNext();
		}
	}
	
	@Override
	public void onChanged(LocalDate localDate, boolean doneOrNext) {
		// Today is stored as a null payment date, and any other date is kept as picked.
		transfer.setPaymentDate(DateUtils.isToday(localDate.toDate().getTime()) ? null : localDate);
	}
	
	private void saveResult() {
		Intent data = new Intent();
		data.putExtra(OutboxDetailsActivityDK.DATA_TRANSFER, transfer);
		setResult(Activity.RESULT_OK, data);
	}
	
	protected abstract TransferAdapter getTransferAdapter();

	/**
	 * Subclasses decide which pages exist. The getters look fragments up by Page key, and callers
	 * null-check them because a page's fragment may not be registered.
	 */
	abstract class TransferAdapter extends MobilbankPageFragmentStatePagerAdapter<Page, Fragment> {

		public TransferAdapter() {
			super(getSupportFragmentManager());
		}
		
		AmountFragment getAmountFragment() {
			return (AmountFragment) getRegisteredPage(Page.AMOUNT);
		}
		
		DateFragment getDateFragment() {
			return (DateFragment) getRegisteredPage(Page.TRANSFER_DATE);
		}
		
		MessageFragment getSenderMessageFragment() {
			return (MessageFragment) getRegisteredPage(Page.SENDER_MESSAGE);
		}
		
		MessageFragment getReceiverMessageFragment() {
			return (MessageFragment) getRegisteredPage(Page.RECEIVER_MESSAGE);
		}
		
		TransferReceiverAccountFragment getReceiverAccountFragment() {
			return (TransferReceiverAccountFragment) getRegisteredPage(Page.RECEIVER_ACCOUNT);
		}

		abstract boolean isLastFragment(Fragment fragment);
	}
	
	@Override
	public void onTextChanged(AbstractTextFragment fragment, String text, boolean last) {
		// Matches by fragment identity, so text from any other fragment changes nothing.
		if(fragment == adapter.getSenderMessageFragment()) {
			transfer.getDebtorResource().setMessage(text);
		}
		if(fragment == adapter.getReceiverMessageFragment()) {
			transfer.getCreditorResource().setMessage(text);
		}
	}
	
	@Override
	public void onTextSelected(AbstractTextFragment fragment, String text,
			boolean userSelected) {
		// Stores the text first, then decides whether to advance.
		onTextChanged(fragment, text, true);
		if(userSelected) {
			// A user choice on the last page ends the wizard, and on any other page it moves
			// forward. A choice not made by the user always ends the wizard.
			if(getViewPager().getCurrentItem() + 1 == adapter.getCount()) {
				onEditDoneOrNext();
			} else {
				nextPage();
			}
		} else {
			onEditDoneOrNext();
		}
	}
	
	@Override
	public void onReceiverAccountSelected(String accountId, String name) {
		// Must run before setCreditorName, because onReceiverAccountChanged clears the name.
		onReceiverAccountChanged(accountId);
		transfer.setCreditorName(name);
		nextPage();
	}
	
	@Override
	public void onReceiverAccountChanged(String accountId) {
		transfer.setCreditorName(null);
		// The account id is stored in the API format produced by the configured formatter.
		transfer.getCreditorResource().setId(MobilebankConfiguration.getInstance().getAccountIdFormatter().formatAccountIdForApi(accountId));
	}
	
	@Override
	protected boolean isSecure() {
		return true;
	}

	@Override
	protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
		// The activity is offered only when the service configuration enables transfers.
		return serviceConfiguration.isTransfer();
	}
	
	@Override
	public boolean isLastPage(Fragment fragment) {
		return adapter.isLastFragment(fragment);
	}

	@Override
	public boolean isFirstPage(Fragment fragment) {
		// The first page is whatever fragment is registered at position 0.
		return adapter.getRegisteredFragment(0) == fragment;
	}
}
