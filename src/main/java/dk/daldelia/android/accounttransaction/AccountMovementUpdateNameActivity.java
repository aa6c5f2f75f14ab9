/*
 * Lets the user rename one account. The account arrives as a serializable intent extra, and one
 * name fragment is hosted in the main content frame. When the fragment reports a new name, the
 * screen shows a toast and finishes with RESULT_OK and the name under DATA_NEW_ACCOUNT_NAME;
 * cancelling finishes with RESULT_CANCELED. The wizard navigation callbacks do nothing, and the
 * single page counts as both the first and the last page.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.OnNavigationListener;

public class AccountMovementUpdateNameActivity extends AbstractTaskActivity implements OnNavigationListener, AccountMovementUpdateNameFragment.Callback {


	/* RequestCode check */
	public static final int REQUEST_CODE_ACCOUNTNAME_UPDATE = 443;
	/* Data keys */
	public static final String DATA_NEW_ACCOUNT_NAME = AccountMovementUpdateNameActivity.class.getName() + "DATA_NEW_ACCOUNT_NAME";
	private static final String DATA_ACCOUNT_UPDATE_NAME = AccountMovementUpdateNameActivity.class.getName() + "DATA_ACCOUNT_UPDATE_NAME";
	/* Tags */
	private static final String TAG_ACCOUNT_UPDATE_NAME_FRAGMENT = AccountMovementUpdateNameActivity.class.getName() + "TAG_ACCOUNT_UPDATE_NAME_FRAGMENT";

	private AccountBase account;
	private AccountMovementUpdateNameFragment fragment;

	/**
	 * With a null account no extra is added, and onCreate then closes the screen straight away.
	 */
	static Intent getLauncherIntent(Context context, AccountBase account) {
		Intent intent = new Intent(context, AccountMovementUpdateNameActivity.class);
		if (account != null) {
			intent.putExtra(DATA_ACCOUNT_UPDATE_NAME, account);
		}
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		// The lookup runs before the account check, so a fragment restored after recreation is
		// reused and not added a second time.
		fragment = (AccountMovementUpdateNameFragment) fm.findFragmentByTag(TAG_ACCOUNT_UPDATE_NAME_FRAGMENT);

		account = (AccountBase) getIntent().getSerializableExtra(DATA_ACCOUNT_UPDATE_NAME);
		// Without an account there is no name to edit, so the screen closes as cancelled.
		if (account == null) {
			finish();
			return;
		}

		if (fragment == null) {
			fragment = AccountMovementUpdateNameFragment.newInstance(account);
			fm.beginTransaction().add(getMainContentFrameResourceId(), fragment, TAG_ACCOUNT_UPDATE_NAME_FRAGMENT).commit();
		}
	}

	@Override
	protected int getTitleId() {
		return R.string.account_name_edit_title;
	}

	@Override
	public void onEditNext() {
		// Do nothing
	}

	@Override
	public void onEditDoneOrNext() {
		// Do nothing
	}

	@Override
	public void onTextChanged(AbstractTextFragment source, String text, boolean isValid) {
		// Do nothing
	}

	@Override
	public void onAccountNameChanged(String accountName) {
		// The result intent is set before finish(), so the caller receives the new name.
		DefaultToast.showShortToast(getString(R.string.account_name_changed_label) + " " + accountName);
		Intent data = new Intent();
		data.putExtra(DATA_NEW_ACCOUNT_NAME, accountName);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean isFirstPage(Fragment page) {
		// There is only one page, so it is both the first and the last.
		return true;
	}

	@Override
	public boolean isLastPage(Fragment page) {
		return true;
	}

	@Override
	public void onTextSelected(AbstractTextFragment fragment, String text, boolean valueFromList) {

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
