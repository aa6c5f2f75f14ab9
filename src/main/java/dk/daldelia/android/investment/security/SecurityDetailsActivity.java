/*
 * Shows the details screen for a security passed in the launch intent and turns the fragment's
 * buy, sell and info callbacks into launches of the trade and help screens. getLauncherIntent
 * stores the security and custody as extras. onCreate reads the custody each time but adds the
 * fragment only when none with its tag exists, so a recreated activity reuses the restored
 * fragment. The remaining overrides configure the base activity's title, secure flag, service
 * availability and up button.
 */
package dk.daldelia.android.investment.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.HelpActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodySecurity;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.model.SecurityExtraDetails;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.trade.SecurityTradeActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class SecurityDetailsActivity extends AbstractTaskActivity implements SecurityDetailsFragment.Callback {
  /**
   * Fragment tag and extra keys are prefixed with the class name to avoid collisions.
   */
  private static final String TAG_INVESTMENT_SECURITY_DETAILS_FRAGMENT = SecurityDetailsActivity.class.getName() + "TAG_INVESTMENT_SECURITY_DETAILS_FRAGMENT";
  private static final String TAG_INVESTMENT_SECURITY_DETAILS_SELECTED = SecurityDetailsActivity.class.getName() + "TAG_INVESTMENT_SECURITY_DETAILS_SELECTED";
  private static final String TAG_INVESTMENT_SECURITY_DETAILS_CUSTODY = SecurityDetailsActivity.class.getName() + "TAG_INVESTMENT_SECURITY_DETAILS_CUSTODY";

  /**
   * Custody taken from the launch intent; it may be null when the launcher passed null, and it is
   * used only by buy.
   */
  private CustodyDetailsModel mCustodyDetailsModel;

  public static Intent getLauncherIntent(final Context context, SecurityModel security, CustodyDetailsModel custodyDetailsModel) {
    Intent result = new Intent(context, SecurityDetailsActivity.class);
    result.putExtra(TAG_INVESTMENT_SECURITY_DETAILS_SELECTED, security);
    result.putExtra(TAG_INVESTMENT_SECURITY_DETAILS_CUSTODY, custodyDetailsModel);
    return result;
  }

  @Override protected int getTitleId() {
    return R.string.investment_securitydetails_header;
  }

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final FragmentManager fragmentManager = getSupportFragmentManager();

    // Read on every onCreate because the field is not saved in instance state.
    mCustodyDetailsModel = (CustodyDetailsModel) getIntent().getSerializableExtra(TAG_INVESTMENT_SECURITY_DETAILS_CUSTODY);

    // Looking up the tag first avoids adding a second fragment after a configuration change.
    SecurityDetailsFragment fragment = (SecurityDetailsFragment) fragmentManager.findFragmentByTag(TAG_INVESTMENT_SECURITY_DETAILS_FRAGMENT);
    if (fragment == null) {
      SecurityModel security = (SecurityModel) getIntent().getSerializableExtra(TAG_INVESTMENT_SECURITY_DETAILS_SELECTED);

      fragment = SecurityDetailsFragment.newInstance(security);

      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.add(getMainContentFrameResourceId(), fragment, TAG_INVESTMENT_SECURITY_DETAILS_FRAGMENT);
      transaction.commit();
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.security_details_menu, menu);
    return true;
  }



  @Override protected boolean isSecure() {
    return true;
  }

  @Override protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
    return true;
  }

  @Override protected boolean showActionbarUp() {
    return true;
  }

  /**
   * Buying passes the custody and the isCustody flag on to the trade screen.
   */
  @Override public void buy(final SecurityDetailsModel security, final SecurityExtraDetails extraDetails, final boolean isCustody) {
    startActivity(SecurityTradeActivity.getLauncherIntent(this, security, extraDetails, mCustodyDetailsModel, isCustody));
  }

  /**
   * Selling passes the held custody securities instead of the custody details.
   */
  @Override public void sell(final SecurityDetailsModel security, final SecurityExtraDetails extraDetails, final CustodySecurity[] custodySecurities) {
    startActivity(SecurityTradeActivity.getLauncherIntent(this, security, extraDetails, custodySecurities));
  }

  @Override public void info() {
    // Opens help with the details help body text and title.
    startActivity(HelpActivity.getLauncherIntent(this, getString(R.string.investment_securitydetails_help_body), R.string.investment_securitydetails_help_title));
  }
}
