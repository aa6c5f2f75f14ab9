package dk.daldelia.android.sharedpayment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.CreditorPaymentType;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * Presents a list of creditors and returns the selected one as result.
 * 
 * Start it with the intent from <code>getLauncherIntent()</code>.
 * 
 */
public class CreditorListActivity extends AbstractTaskActivity implements CreditorListFragment.Callback {
	
	private static final String TAG_CREDITOR_LIST_FRAGMENT = CreditorListActivity.class.getName() + "TAG_CREDITOR_LIST_FRAGMENT";
	public static final String DATA_CREDITOR = CreditorListActivity.class.getName() + "DATA_CREDITOR";
	/**
	 * This request code tells questionOk that the deletion confirmation was accepted. Other codes
	 * go to the superclass.
	 */
	private static final int DATA_CONFIRMATION_DIALOG_REQUEST_CODE = 888;
	
	/**
	 * Get the launcher intent carrying the creditor payment type.
	 * 
	 * @param context context to base start of intent on
	 * @param cpt Creditor payment type to add to the intent
	 * @return Intent
	 */
	public static Intent getLauncherIntent(final Context context, final CreditorPaymentType cpt) {
		final Intent intent = new Intent(context, CreditorListActivity.class);
		// cpt must not be null. getFrom in onCreate reads it back from this intent.
		cpt.addTo(intent);
		
		return intent;
	}
	
	/**
	 * Retrieve the payment details from the Data intent
	 * 
	 * @param intent Intent to retrieve payment result from
	 * @return the selected creditor payment
	 */
	@SuppressWarnings("unchecked")
	public static CreditorPayment <PaymentResourceCreditorAccount> getPayment(final Intent intent) {
		// The cast is unchecked, and a missing extra gives null.
		return (CreditorPayment<PaymentResourceCreditorAccount>)intent.getSerializableExtra(DATA_CREDITOR);
	}
	
	/**
	 * Reference to the list of creditors fragment
	 */
	CreditorListFragment fragment;

	@Override
	protected int getTitleId() {
		return R.string.creditors_title;
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final FragmentManager fragmentManager = this.getSupportFragmentManager();
		
		/* Check to see, if the list exists */
		fragment = (CreditorListFragment) fragmentManager.findFragmentByTag(TAG_CREDITOR_LIST_FRAGMENT);

		if (fragment == null) {
			/* Create the list of creditors fragment */
			fragmentManager.beginTransaction()
            .add(getMainContentFrameResourceId(), 
            		fragment=CreditorListFragment.newInstance(CreditorPaymentType.getFrom(getIntent())), TAG_CREDITOR_LIST_FRAGMENT).commit();
		}
	}

	/**
	 * Listener callback.
	 * @param c the selected creditor payment
	 */
	@Override
	public void onCreditorSelected(final CreditorPayment<?> c) {
		final Intent data = new Intent();
		data.putExtra(DATA_CREDITOR, c);
		
		setResult(Activity.RESULT_OK, data);
		// The result is set before finishing so the caller receives the creditor with RESULT_OK.
		this.finish();
	}
	
	@Override
	public void onBackPressed() {
		// The fragment handles back first, and the activity falls back only when the fragment
		// returns false.
		if ((fragment != null) && !fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onShowConfirmDeletionDialog() {
		this.showConfirmationDialog(R.string.sharedPayment_creditor_confirmDeletion_title, 
				R.string.sharedPayment_creditor_confirmDeletion_label, 
				DATA_CONFIRMATION_DIALOG_REQUEST_CODE);
	}
	@Override
	public void questionOk(int requestCode) {
		if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE == requestCode) {
			fragment.deleteConfirmed();
		} else {
			super.questionOk(requestCode);
		}
	}
	
	@Override
	protected boolean isSecure() {
		return true;
	}

	@Override
	protected boolean isServiceAvailable(final ServiceConfiguration sc) {
		return true;
	}
	
	@Override
	protected boolean showActionbarUp() {
		return true;
	}
}
