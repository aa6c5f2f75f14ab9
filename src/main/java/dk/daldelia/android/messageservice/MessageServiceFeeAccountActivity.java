/*
 * Hosts the fee-account picker for the message service. The launcher intent carries an optional
 * account, and on first creation the activity adds a fragment that preselects that account's id
 * and lists debit accounts. When the fragment reports a saved choice through its Callback, the
 * activity shows a toast and finishes with RESULT_OK. The fragment finds this activity by casting
 * it to Callback in onAttach, so the activity must keep implementing that interface.
 */
package dk.daldelia.android.messageservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class MessageServiceFeeAccountActivity extends AbstractSignActivity implements MessageServiceFeeAccountFragment.Callback {
  private static final String DATA_FEE_ACCOUNT = MessageServiceFeeAccountActivity.class.getName() + ".DATA_FEE_ACCOUNT";
  private static final String TAG_MESSAGE_SERVICE_FEE_ACCOUNT_FRAGMENT = MessageServiceFeeAccountActivity.class.getName() + "TAG_MESSAGE_SERVICE_FEE_ACCOUNT_FRAGMENT";

  /**
   * The account is stored as a Serializable extra under DATA_FEE_ACCOUNT and read back by
   * getAccount(). A null account becomes an empty id in onCreate, and the fragment replaces that
   * with the default payment account id.
   */
  public static Intent getLauncherIntent(Context context, AccountBase account) {
    Intent intent = new Intent(context, MessageServiceFeeAccountActivity.class);
    intent.putExtra(DATA_FEE_ACCOUNT, account);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Adds the fragment only on first creation. After a configuration change the fragment manager
    // restores the existing fragment by its tag, so adding it again would stack a second copy.
    if (savedInstanceState == null) {
      getSupportFragmentManager()
              .beginTransaction()
              .add(getMainContentFrameResourceId(), MessageServiceFeeAccountFragment.newInstance(getAccount() == null ? "" : getAccount().getId(), MessageServiceFeeAccountFragment.AccountType.debit), TAG_MESSAGE_SERVICE_FEE_ACCOUNT_FRAGMENT)
              .commit();
    }
    setSubtitle(getString(R.string.notification_fee_account_subtitle_label));
  }

  @Override
  protected boolean isSecure() {
    return true;
  }

  @Override
  protected int getTitleId() {
    return R.string.notification_title;
  }

  @Override
  protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
    return true;
  }

  @Override
  protected boolean showActionbarUp() {
    return true;
  }

  /**
   * Runs only after the fragment's setFeeAccount call has succeeded. The caller gets RESULT_OK and
   * this screen closes.
   */
  @Override
  public void onFeeAccountChanged(final AccountImpl account) {
    // Names the account in the toast by its own name when one is set, otherwise by its formatted
    // id.
    if (TextUtils.isEmpty(account.getOwnName())) {
      DefaultToast.showShortToast(getString(R.string.notification_fee_account_set_label, account.getFormattedId()));
    } else {
      DefaultToast.showShortToast(getString(R.string.notification_fee_account_set_label, account.getOwnName()));
    }
    setResult(Activity.RESULT_OK);
    finish();
  }

  private AccountBase getAccount() {
    return (AccountBase) getIntent().getExtras().getSerializable(DATA_FEE_ACCOUNT);
  }
}
