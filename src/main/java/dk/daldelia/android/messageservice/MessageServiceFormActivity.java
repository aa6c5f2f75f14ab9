/*
 * Hosts one notification form fragment, chosen from the intent extras: either an existing
 * subscription or a bare event type for a new one. The form talks back through the Callback
 * interfaces this activity implements. When the account field is touched, an account picker is
 * added on top of the form under the same tag, and the form is hidden.
 * mAbstractMessageServiceFormFragment keeps the hidden form so that closeSupportFragment can
 * remove the picker and show the form again. Deletion goes through a confirmation dialog answered
 * in questionOk. Fee account selection runs as a separate activity whose OK result hides the
 * form's fee account button.
 */
package dk.daldelia.android.messageservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.messageservice.model.Action;
import dk.daldelia.android.messageservice.model.MessageServiceEventType;
import dk.daldelia.android.messageservice.model.MessageServiceSubscription;
import dk.daldelia.android.model.login.ServiceConfiguration;

import java.util.ArrayList;

/**
 * MessageService form activity
 */
public class MessageServiceFormActivity extends AbstractSignActivity implements MessageServiceFormBalanceFragment.Callback, MessageServiceFormPaymentFragment.Callback, MessageServiceFormCommunicationFragment.Callback, MessageServiceFormAccountFragment.Callback {
	/**
	 * Request codes that tell the deletion dialog answer and the fee account activity result apart
	 * from codes handled by the superclass.
	 */
	private static final int REQUEST_CODE_DELETE_NOTIFICATION = 600;
	private static final int REQUEST_CODE_SET_FEE_ACCOUNT = 601;

	/**
	 * Extra keys are prefixed with the class name so they cannot clash with extras from other
	 * components.
	 */
	private static final String DATA_MESSAGE_SERVICE_TYPE = MessageServiceFormActivity.class.getName() + ".DATA_MESSAGE_SERVICE_TYPE";
	private static final String DATA_MESSAGE_SERVICE_SUBSCRIPTION = MessageServiceFormActivity.class.getName() + ".DATA_MESSAGE_SERVICE_SUBSCRIPTION";
	private static final String DATA_MESSAGE_SERVICE_ACTIONS = MessageServiceFormActivity.class.getName() + ".DATA_MESSAGE_SERVICE_ACTIONS";
	private static final String DATA_MESSAGE_SERVICE_FEE_ACCOUNT = MessageServiceFormActivity.class.getName() + ".DATA_MESSAGE_SERVICE_FEE_ACCOUNT";

	/**
	 * The form and the account picker are added under this same tag, so a lookup by tag finds the
	 * most recently added of them, which is the picker while it is open.
	 */
	private static final String TAG_ACTIVE_FRAGMENT = MessageServiceFormActivity.class.getName() + "TAG_ACTIVE_FRAGMENT";

	/**
	 * Holds the form that is hidden behind the account picker. It is set in
	 * showAccountFragment and restored in onCreate, and is null until the picker has been opened once.
	 */
	private AbstractMessageServiceFormFragment mAbstractMessageServiceFormFragment;

	/**
	 * Starts the activity for a new subscription: only the event type is set, and
	 * getFragmentInstance builds an empty subscription of that type.
	 */
	public static Intent getLauncherIntent(final Context context, final MessageServiceEventType messageServiceEventType, final ArrayList<Action> actions, final AccountBase feeAccount) {
		final Intent launcherIntent = new Intent(context, MessageServiceFormActivity.class);
		launcherIntent.putExtra(DATA_MESSAGE_SERVICE_TYPE, messageServiceEventType);
		launcherIntent.putExtra(DATA_MESSAGE_SERVICE_ACTIONS, actions);
		launcherIntent.putExtra(DATA_MESSAGE_SERVICE_FEE_ACCOUNT, feeAccount);
		return launcherIntent;
	}

	/**
	 * Starts the activity to edit an existing subscription, whose own event type chooses the form.
	 */
	public static Intent getLauncherIntent(final Context context, final MessageServiceSubscription subscription, final ArrayList<Action> actions, final AccountBase feeAccount) {
		final Intent launcherIntent = new Intent(context, MessageServiceFormActivity.class);
		launcherIntent.putExtra(DATA_MESSAGE_SERVICE_SUBSCRIPTION, subscription);
		launcherIntent.putExtra(DATA_MESSAGE_SERVICE_ACTIONS, actions);
		launcherIntent.putExtra(DATA_MESSAGE_SERVICE_FEE_ACCOUNT, feeAccount);
		return launcherIntent;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final FragmentManager fragmentManager = getSupportFragmentManager();
		// After recreation, the hidden form comes back from the fragment manager but the field
		// does not, so it is found again here; without this, closing a restored picker would have
		// no form to show.
		if (savedInstanceState != null) {
			for (final Fragment restoredFragment : fragmentManager.getFragments()) {
				if (restoredFragment instanceof AbstractMessageServiceFormFragment && restoredFragment.isHidden()) {
					mAbstractMessageServiceFormFragment = (AbstractMessageServiceFormFragment) restoredFragment;
				}
			}
		}
		// A fragment restored under the tag is reused, and nothing new is added, which avoids
		// stacking a second form after rotation.
		AbstractMessageServiceFormFragment abstractMessageServiceFormFragment = (AbstractMessageServiceFormFragment) fragmentManager.findFragmentByTag(TAG_ACTIVE_FRAGMENT);
		if (abstractMessageServiceFormFragment == null) {
			// A subscription takes precedence over a bare event type when both extras are present.
			if (getSubscription() != null) {
				abstractMessageServiceFormFragment = getFragmentInstance(getSubscription().getEventType());
			} else if (getMessageServiceEventType() != null) {
				abstractMessageServiceFormFragment = getFragmentInstance(getMessageServiceEventType());
			} else {
				errorMessage(R.string.notification_error_missing_parameter);
			}

			// Reaching here without a fragment means either extra was missing or the type had no
			// form, and the activity closes.
			if (abstractMessageServiceFormFragment != null) {
				fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), abstractMessageServiceFormFragment, TAG_ACTIVE_FRAGMENT).commit();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the account picker first and only leaves the activity when no picker is on
		// top.
		if (!closeSupportFragment()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful fee account selection changes the form; a cancelled selection leaves
		// the button in place.
		if (requestCode == REQUEST_CODE_SET_FEE_ACCOUNT && resultCode == RESULT_OK) {
			getFragment().hideFeeAccountButton();
		}
	}

	@Override
	protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
		return true;
	}

	@Override
	protected int getTitleId() {
		return R.string.notification_title;
	}

	@Override
	protected boolean isSecure() {
		return false;
	}

	@Override
	protected boolean showActionbarUp() {
		return true;
	}

	@Override
	public void onAccountFieldTouched(final String accountId) {
		showAccountFragment();
	}

	@Override
	public void onAccountSelected(AccountImpl account) {
		if (mAbstractMessageServiceFormFragment instanceof MessageServiceFormBalanceFragment) {
			((MessageServiceFormBalanceFragment) mAbstractMessageServiceFormFragment).updateAccountField(account);
		} else if ((mAbstractMessageServiceFormFragment instanceof MessageServiceFormPaymentFragment)) {
			((MessageServiceFormPaymentFragment) mAbstractMessageServiceFormFragment).updateAccountField(account);
		}
		closeSupportFragment();
	}

	@Override
	public void onFragmentShown(final AbstractMessageServiceFormFragment fragment) {
		setSubtitle(fragment.getTitle());
	}

	@Override
	public void onSaved() {
		finish();
	}

	@Override
	public void onDeleted() {
		finish();
	}

	@Override
	public void showConfirmDeletionDialog() {
		showConfirmationDialog(R.string.notification_confirm_deletion_title,
			R.string.notofication_confirm_deletion_label,
			REQUEST_CODE_DELETE_NOTIFICATION);
	}

	@Override
	public void questionOk(final int requestCode) {
		switch (requestCode) {
			case REQUEST_CODE_DELETE_NOTIFICATION:
				// The tagged fragment is the form here, because the dialog is opened from the form
				// and not from the picker.
				getFragment().delete();
				break;
			default:
				// Codes not owned by this activity are passed on to the superclass dialog
				// handling.
				super.questionOk(requestCode);
		}
	}

	@Override
	public void questionCancelled(final int requestCode) {
		super.questionCancelled(requestCode);
	}

	@Override
	public void showSelectFeeAccount() {
		startActivityForResult(MessageServiceFeeAccountActivity.getLauncherIntent(this, null), REQUEST_CODE_SET_FEE_ACCOUNT);
	}

	/**
	 * Builds the form for an event type and wraps it with a subscription. For a new notification
	 * an empty subscription is created with the intent's type. For example, LETTER with no
	 * subscription gives a communication form for a fresh LETTER subscription.
	 */
	private AbstractMessageServiceFormFragment getFragmentInstance(final MessageServiceEventType messageServiceEventType) {
		final MessageServiceSubscription subscription;
		if (getSubscription() == null) {
			subscription = new MessageServiceSubscription();
			subscription.setEventType(getMessageServiceEventType());
		} else {
			subscription = getSubscription();
		}
		switch (messageServiceEventType) {
			case BALANCE:
			case BALANCE_GRT_THAN:
			case BALANCE_LESS_THAN:
				return MessageServiceFormBalanceFragment.newInstance(subscription, getActions(), getFeeAccount());
			case INCOMPLETE_PAYMENT:
			case EXPRES_TRANSFER_STATUS:
			case DEPOSIT_GRT_THAN:
			case PAYMENT_GRT_THAN:
				return MessageServiceFormPaymentFragment.newInstance(subscription, getActions(), getFeeAccount());
			case LETTER:
			case SECURE_MESSAGE:
				return MessageServiceFormCommunicationFragment.newInstance(subscription, getActions(), getFeeAccount());
			default:
				// An event type without a form shows a toast, finishes the activity and returns
				// null.
				errorMessage(R.string.notification_error_invalid_type);
				return null;
		}
	}

	private AbstractMessageServiceFormFragment getFragment() {
		return (AbstractMessageServiceFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
	}

	private void showAccountFragment() {
		// Keeps the current form so closeSupportFragment can show it again, then hides it and adds
		// the picker in one transaction. The picker gets an empty account id and the all account
		// type.
		mAbstractMessageServiceFormFragment = (AbstractMessageServiceFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.hide(mAbstractMessageServiceFormFragment);
		fragmentTransaction.add(getMainContentFrameResourceId(), MessageServiceFormAccountFragment.newInstance("", MessageServiceFormAccountFragment.AccountType.all), TAG_ACTIVE_FRAGMENT);
		fragmentTransaction.commit();
	}

	/**
	 * Returns true only when it has closed an open account picker, removing it and showing and
	 * re-titling the stored form. It returns false for a form or no fragment, which lets
	 * onBackPressed fall through.
	 */
	private boolean closeSupportFragment() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final Fragment fragment = fragmentManager.findFragmentByTag(TAG_ACTIVE_FRAGMENT);
		if (fragment != null && fragmentManager.getFragments().contains(fragment)) {
			if (fragment instanceof MessageServiceFormAccountFragment) {
				final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.remove(fragment);
				fragmentTransaction.show(mAbstractMessageServiceFormFragment);
				fragmentTransaction.commit();
				setSubtitle(mAbstractMessageServiceFormFragment.getTitle());
				return true;
			}
		}
		return false;
	}

	/**
	 * The extras bundle is assumed present. The four getters read it on every call instead of
	 * caching values.
	 */
	private MessageServiceEventType getMessageServiceEventType() {
		return (MessageServiceEventType) getIntent().getExtras().getSerializable(DATA_MESSAGE_SERVICE_TYPE);
	}

	private MessageServiceSubscription getSubscription() {
		return (MessageServiceSubscription) getIntent().getExtras().getSerializable(DATA_MESSAGE_SERVICE_SUBSCRIPTION);
	}

	private ArrayList<Action> getActions() {
		return (ArrayList<Action>) getIntent().getExtras().getSerializable(DATA_MESSAGE_SERVICE_ACTIONS);
	}

	private AccountBase getFeeAccount() {
		return (AccountBase) getIntent().getExtras().getSerializable(DATA_MESSAGE_SERVICE_FEE_ACCOUNT);
	}

	private void errorMessage(final int errorMessageId) {
		DefaultToast.showShortToast(errorMessageId);
		finish();
	}


}
