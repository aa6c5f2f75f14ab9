/*
 * Shows the details of a set of outbox payments as swipeable pages, one fragment per payment, with
 * a line indicator, and lets the user edit or delete the selected one. The selected payment
 * follows the visible page and, with the menu mode, survives recreation through the saved state.
 * The menu mode decides which action items are visible and whether swiping is allowed. Deletion
 * goes through a worker fragment whose callback closes the activity with RESULT_OK. Edit results,
 * back presses and duplicate-payment confirmations are passed on to the fragment of the current
 * page.
 */
package dk.daldelia.android.sharedpayment.outbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.SharedPaymentConfigurationProvider;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

public class OutboxDetailsActivityNO extends AbstractSignActivity implements KidCallback,
			OutboxWorker.Callback {
	
	/**
	 * Request code for the edit screen started from onEditPayment; its result is handed to the
	 * current page's fragment in onActivityResult.
	 */
	public static final int REQUEST_CODE_PAYMENT = 42;
	
	/**
	 * Request code of the duplicate-payment confirmation dialog, so questionOk and
	 * questionCancelled can tell its answers apart from those of dialogs handled by the
	 * superclass.
	 */
	public static final int REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG = 43;
	
	/**
	 * Keys and tags are prefixed with the class name so they do not clash with extras or fragment
	 * tags of other classes.
	 */
	private static final String TAG_CONFIRM_DIALOG = OutboxDetailsActivityNO.class.getName() + "ConfirmDialogTag";

	private static final String DATA_PAYMENTS = OutboxDetailsActivityNO.class.getName() + "DATA_PAYMENTS";

	private static final String DATA_PAYMENT = OutboxDetailsActivityNO.class.getName() + "DATA_PAYMENT";

	private static final String DATA_MENU_STATE = OutboxDetailsActivityNO.class.getName() + "DATA_MENU_STATE";

	private static final String TAG_WORKER = OutboxDetailsActivityNO.class.getName() + "TAG_WORKER";
	
	private DetailsAdapter adapter;
	
	private MenuItem editMenu;
	
	private MenuItem payMenu;

	private MenuItem cancelMenu;
	
    private MenuItem updateMenu;
    
    /**
     * Payment on the visible page; updated on each page change and used as the target of delete
     * and as the page to restore after recreation.
     */
    private OutboxPaymentListItem selectedPayment;
	
	private OutboxWorker worker;
	
	/**
	 * Current menu mode, saved with the instance state so the edit mode and its locked swiping
	 * return after recreation.
	 */
	private MenuState menuState = MenuState.DEFAULT;
	
	/**
	 * Puts all payments in the intent and marks as selected the first one whose entity key equals
	 * paymentKey; if none matches, no selection extra is set and the pager opens on page 0.
	 */
	public static Intent getLauncherIntent(Context context, OutboxPaymentListItem[] payments, Object paymentKey) {
		Intent intent = new Intent(context, OutboxDetailsActivityNO.class);
		intent.putExtra(DATA_PAYMENTS, payments);
		for (OutboxPaymentListItem outboxPaymentListItem : payments) {
			if(outboxPaymentListItem.getEntityKey().equals(paymentKey)){
				intent.putExtra(DATA_PAYMENT, outboxPaymentListItem);
				break;
			}
		}
		return intent;
	}
	
	/**
	 * {@inheritDoc}
	 * @return {@link AbstractTaskActivity.PagerType#LineIndicator} is used for this activity
	 */
	@Override
	protected AbstractTaskActivity.PagerType getPagerType() {
		return AbstractTaskActivity.PagerType.LineIndicator;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMenuLayout() {
		return R.menu.outbox_details_menu;
	}
	
	/**
	 * Initializes the view pager and its page indicator.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null){
			selectedPayment = (OutboxPaymentListItem) savedInstanceState.getSerializable(DATA_PAYMENT);
			menuState = (MenuState) savedInstanceState.getSerializable(DATA_MENU_STATE);
		}else{
			selectedPayment = (OutboxPaymentListItem) getIntent().getSerializableExtra(DATA_PAYMENT);
		}
		
		OutboxPaymentListItem[] payments = MobilebankApplication.getArray(
				getIntent().getSerializableExtra(DATA_PAYMENTS), OutboxPaymentListItem.class);
		
		adapter = new DetailsAdapter(payments);
		ViewPager pager = getViewPager();
		pager.setAdapter(adapter);
		
		getLinePageIndicator().setViewPager(pager);
		// Opens on the page of the selected payment, matched by entity key; with no selection or
		// no match this is page 0.
		pager.setCurrentItem(adapter.getSelectedIndex(selectedPayment));
		
		// Keeps selectedPayment in step with the page the user swipes to, so delete and the saved
		// state refer to the visible payment.
		getLinePageIndicator().setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){

			@Override
			public void onPageSelected(int position) {
					selectedPayment = adapter.payments[position];
			}
			
		});
		
		// Adding a worker only on a fresh start avoids a second worker under the same tag after
		// recreation.
		if(savedInstanceState==null){
			worker = new OutboxWorker();
			getSupportFragmentManager().beginTransaction().add(worker, TAG_WORKER).commit();
		}else{
			// the worker fragment is restored by the fragment manager
			worker = (OutboxWorker) getSupportFragmentManager().findFragmentByTag(TAG_WORKER);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable(DATA_PAYMENT, selectedPayment);
		outState.putSerializable(DATA_MENU_STATE, menuState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		editMenu = menu.findItem(R.id.action_edit);
		updateMenu = menu.findItem(R.id.action_update);
		cancelMenu = menu.findItem(R.id.action_cancel);
		payMenu = menu.findItem(R.id.action_confirm);
		// Applies the restored or default mode now that the menu items exist; updateMenu needs
		// these four items to be non-null.
		updateMenu(menuState);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false leaves the event unconsumed so the page fragments still get it; of all
		// items only delete is consumed here.
		if(item.getItemId() == android.R.id.home){
			super.onOptionsItemSelected(item);
			return false;
		}else if(item.getItemId() == R.id.action_update){
			return false;
		}
		// Any item other than home and update resets the mode: edit switches to EDIT, every other
		// item, delete included, to DEFAULT.
		updateMenu(item.getItemId() == R.id.action_edit ? MenuState.EDIT : MenuState.DEFAULT);
		if(item.getItemId() == R.id.action_delete){
			// Shows progress while the worker deletes the selected payment; the outcome arrives in
			// onDeleted.
			showProgressIndicator();
			worker.delete(selectedPayment);
		}else{
			return false;
		}
		return true;
	}

	/**
	 * Handles the back button press with the current fragment instead of this activity
	 */
	@Override
	public void onBackPressed() {
		// When the current page's fragment consumes the back press, the menu returns to DEFAULT;
		// otherwise the activity handles it as usual.
		if(adapter.getRegisteredFragment(getViewPager().getCurrentItem()).handleOnBackPressed()) {
			updateMenu(MenuState.DEFAULT);
		}else{
			super.onBackPressed();
		}
	}
	
    /**
     * This method updates the visible menu buttons depending on <code>state</code>
     * @param state any item of MenuState
     */
	private void updateMenu(MenuState state) {
		// Stores the mode so onSaveInstanceState and a later onCreateOptionsMenu reapply it, then
		// shows or hides the items and locks or unlocks swiping.
		this.menuState = state;
		
		editMenu.setVisible(state.editMenuVisible);
		payMenu.setVisible(state.payMenuVisible);
		cancelMenu.setVisible(state.cancelMenuVisible);
		updateMenu.setVisible(state.updateMenVisible);
		getViewPager().setScrollable(state.isScrollable);
	}

	@Override
	public void onEditPayment(OutboxDetailsPaymentCard paymentCard, Enum<?> paymentType) {
		// The edit screen comes from the shared payment configuration, chosen by card and payment
		// type.
		Intent i = SharedPaymentConfigurationProvider.getSharedPaymentConfiguration().getPaymentEditActivity(this, paymentCard, paymentType);
		startActivityForResult(i, REQUEST_CODE_PAYMENT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result, whatever its request code, goes to the fragment of the current page.
		adapter.getRegisteredFragment(getViewPager().getCurrentItem()).onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration){
		return serviceConfiguration.isOutbox();
	}
	
	@Override
	public void onEditCreditor(long serviceRobotId, long debitorAccountId, String debitorAgreementId, boolean save) {
		
	}
	
	@Override
	public void onSaveCreditor(long serviceRobotId, long debitorAccountId, String debitorAgreementId) {
		
	}
	
	/**
	 * Flags are edit, pay, cancel and update visibility, in that order, plus whether paging is
	 * allowed. DEFAULT shows edit and pay and allows swiping; EDIT shows cancel and update and
	 * locks the pager.
	 */
	private enum MenuState{
		DEFAULT(true, true, false, false, true),
		EDIT(false, false, true, true, false);
		
		private boolean editMenuVisible;
		private boolean payMenuVisible;
		private boolean cancelMenuVisible;
		private boolean updateMenVisible;
		private boolean isScrollable;
		
		private MenuState(boolean editMenu, boolean payMenu, boolean cancelMenu, boolean updateMenu, boolean isScrollable){
			this.editMenuVisible = editMenu;
			this.payMenuVisible = payMenu;
			this.cancelMenuVisible = cancelMenu;
			this.updateMenVisible = updateMenu;
			this.isScrollable = isScrollable;
		}
	}
	
	/**
	 * Creates one page fragment per payment through the shared payment configuration, using the
	 * same array that selection lookups search.
	 */
	private class DetailsAdapter extends MobilbankFragmentStatePagerAdapter<AbstractKidOutboxFragment> {
		
		private OutboxPaymentListItem[] payments;
		
		public DetailsAdapter(OutboxPaymentListItem[] payments) {
			super(getSupportFragmentManager());
			this.payments = payments;
		}

		@Override
		public AbstractKidOutboxFragment getItem(int position) {
			return SharedPaymentConfigurationProvider.getSharedPaymentConfiguration().getKidOutboxFragment(payments[position]);
		}

		@Override
		public int getCount() {
			// A null array gives an empty pager instead of an exception.
			return payments == null ? 0 : payments.length;
		}
		
		/**
		 * Finds the page of a payment by entity key: with keys A, B, C and B selected the result
		 * is 1. A null selection or no match gives 0, while a null array throws.
		 */
		private int getSelectedIndex(OutboxPaymentListItem selected){
			if(payments == null){
				throw new IllegalStateException("Transfers has not been initialized yet");
			}
			if(selected == null){
				return 0;
			}
			for (int i = 0; i < payments.length; i++) {
				if(payments[i].getEntityKey().equals(selected.getEntityKey())){
					return i;
				}
			}
			return 0;
		}
		
		OutboxActionInterface getPaymentFragment(){
			// Casts the current page's fragment to OutboxActionInterface, so each page fragment
			// must implement it.
			return (OutboxActionInterface) getRegisteredFragment(getViewPager().getCurrentItem());
		}
		
	}
	
	@Override
	protected boolean isSecure() {
		return true;
	}
	
	@Override
	public void onPaymentSucceeded() {

	}

	@Override
	public void onPaymentOrTransferToOutboxSucceeded(int messageId) {
		// Shows the given message, resets the menu and closes the activity with RESULT_OK.
		DefaultToast.makeText(OutboxDetailsActivityNO.this, messageId, Toast.LENGTH_LONG). show();
		updateMenu(MenuState.DEFAULT);
		setResult(RESULT_OK, new Intent());
		finish();
	}

	@Override
	public void onPaymentOrTransferFromOutboxSucceeded() {
	}

	@Override
	public void onDeletionFromOutboxSucceeded() {
		// Closes the activity with RESULT_OK once the deletion is reported.
		setResult(RESULT_OK, new Intent());
		finish();
	}

	@Override
	public void onFailed() {
	}
	
    /**
     * {@inheritDoc}
     * @return always true for this activity
     */
	@Override
	protected boolean showActionbarUp() {
		return true;
	}

	@Override
	public void onMessageToReceiverNotFilled(int memoFieldId, int messageResourceId) {
		
	}

	@Override
	public void onDeleted() {
		// Worker deletion callback; it shares the success path of the outbox deletion callback.
		onDeletionFromOutboxSucceeded();
	}
	
	@Override
	protected int getTitleId() {
		return R.string.outbox_title;
	}

	@Override
	public void duplicateConfirmationNeeded(String warningMessage, boolean useCalendarRestrictedWarningMessage) {
		// Asks the user to confirm a possible duplicate; the answer comes back through questionOk
		// or questionCancelled with this request code.
		GenericDialog dialog = GenericDialog.newConfirmationWithStringInstance(getString(
				R.string.payment_duplicateConfirmationNeeded_warning_title), warningMessage,
				REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG);
		
		dialog.show(getSupportFragmentManager(), TAG_CONFIRM_DIALOG);
	}
	
	@Override
	public void questionOk(int request) {
		// Other request codes belong to dialogs handled by the superclass.
		if(request != REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG){
			super.questionOk(request);
		}else{
			adapter.getPaymentFragment().duplicateConfirmed();
		}
	}
	
	@Override
	public void questionCancelled(int request) {
		if(request != REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG){
			super.questionCancelled(request);
		}else{
			// On cancel the menu progress is hidden and the items re-enabled before the page
			// fragment is told, so the menu works again.
			hideMenuProgressIndicator();
			enableMenuItems(true);
			adapter.getPaymentFragment().duplicateConfirmationCancelled();
		}
	}
	
}
