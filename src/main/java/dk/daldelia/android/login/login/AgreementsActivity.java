/*
 * Hosts the agreement picker shown around login. It supplies the agreement list and preferred
 * agreement to an AgreementsFragment through its Callback and decides where to go once an
 * agreement is chosen. Without the after-logon launch flag, a selection opens the default screen
 * and clears the task; with it the activity just finishes. When the server needs the app enabled
 * first, it either hands the agreement back to a caller that used the select-different-agreement
 * request code, or starts EnableAppActivity and, on success, retries the selection in the
 * fragment. Having no preferred agreement hides the close button and menu and blocks back.
 */
package dk.daldelia.android.login.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class AgreementsActivity extends AbstractTaskActivity implements AgreementsFragment.Callback {

    /**
     * Request code for EnableAppActivity; onActivityResult treats results as enablement results
     * only when they carry this code and RESULT_OK.
     */
    private static final int REQUEST_ENABLE_APP = 3;

    /**
     * Used both to avoid adding a second fragment after recreation and to find the fragment again
     * in getAgreementsFragment.
     */
    private static final String TAG_AGREEMENTS_FRAGMENT = AgreementsActivity.class.getName() + ".AgreementsFragment";

    /**
     * Boolean extra read in agreementSelected; getLauncherIntent always sets it.
     */
    public static final String DATA_AGREEMENT_CHANGED_AFTER_LOGON = AgreementsActivity.class.getName() + "DATA_AGREEMENT_CHANGED_AFTER_LOGON";

    private Toolbar mToolbar;

    /**
     * Pass true when changing agreement in a running session, so a selection returns to the caller
     * instead of reopening the default screen.
     */
    public static Intent getLauncherIntent(Context context, boolean changeAgreementAfterLogon) {
        Intent intent = new Intent(context, AgreementsActivity.class);
        intent.putExtra(DATA_AGREEMENT_CHANGED_AFTER_LOGON, changeAgreementAfterLogon);
        return intent;
    }

    @Override
    protected int getTitleId() {
        return R.string.agreements_title;
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.None;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mToolbar = (Toolbar) findViewById(R.id.loginToolbar);
        mToolbar.setTitle(getTitleId());
        // Without a preferred agreement the user has to pick one, so no close icon is offered.
        if (showActionbarUp()) {
            mToolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
            mToolbar.setNavigationContentDescription(R.string.app_close_action);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        createOptionsMenu();

        // After a configuration change the fragment manager restores the fragment, so adding it
        // unconditionally would stack two copies.
        if (getSupportFragmentManager().findFragmentByTag(TAG_AGREEMENTS_FRAGMENT) == null) {
            AgreementsFragment fragment = AgreementsFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(getContentFrame(), fragment, TAG_AGREEMENTS_FRAGMENT).commit();
        }
    }

    /**
     * The menu appears only when a preferred agreement exists. Signup visibility comes from the
     * configured State: StateDefault shows the item, and the other three implementations hide it.
     */
    private void createOptionsMenu() {
        if (mToolbar == null) {
            return;
        }

        UserAndAgreement agreement = LoginConfigurationProvider.getLoginConfiguration().getPreferredAgreement();
        if (agreement != null) {
            mToolbar.inflateMenu(R.menu.agreements_menu);
            mToolbar.setOnMenuItemClickListener(mOnMenuItemClickListener);
            mToolbar.getMenu().findItem(R.id.action_agreements_signup).setVisible(LoginConfigurationProvider.getLoginConfiguration().getSignupAgreementState().isSignupAgreementEnabled());
        }
    }

    /**
     * Back is ignored while no preferred agreement exists, so the user cannot leave without
     * choosing.
     */
    @Override
    public void onBackPressed() {
        UserAndAgreement agreement = LoginConfigurationProvider.getLoginConfiguration().getPreferredAgreement();
        if (agreement != null) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful enablement returns the agreement in DATA_SELECTED_AGREEMENT. The fragment
        // re-runs the fetch for it, which ends in agreementSelected on success.
        if (requestCode == REQUEST_ENABLE_APP && resultCode == RESULT_OK) {
            UserAndAgreement agreement = (UserAndAgreement) data.getExtras().getSerializable(EnableAppActivity.DATA_SELECTED_AGREEMENT);
            getAgreementsFragment().getAgreement(agreement);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ------------------------------------------ Callback methods ---------------------------------
    // --------------------------------------- AgreementsFragment.Callback -------------------------
    @Override
    public UserAndAgreement[] getAgreements() {
        return (UserAndAgreement[]) getMobilbankApplication().getAgreements();
    }

    @Override
    public void agreementSelected(UserAndAgreement agreement) {
        // False (login flow): open the default screen and finishAffinity so the activities beneath
        // are dropped. True: just return to the caller.
        if (!getIntent().getExtras().getBoolean(DATA_AGREEMENT_CHANGED_AFTER_LOGON)) {
            startActivity(MobilebankConfiguration.getInstance().getDefaultIntent(this));
            finishAffinity();
        } else {
            // When EnableAppActivity launched this screen to pick another agreement, the choice
            // goes back as RESULT_CANCELED with the agreement attached. onMustEnableApp uses
            // RESULT_OK instead.
            if (isChangeAgreementDuringAppEnablement()) {
                setResult(RESULT_CANCELED, new Intent().putExtra(EnableAppActivity.DATA_SELECTED_AGREEMENT, agreement));
            }
            finish();
        }
    }

    @Override
    public void preferredAgreementSelected(UserAndAgreement preferredAgreement) {
        if (isChangeAgreementDuringAppEnablement()) {
            setResult(RESULT_CANCELED, new Intent().putExtra(EnableAppActivity.DATA_SELECTED_AGREEMENT, preferredAgreement));
        }
        finish();
    }

    @Override
    public UserAndAgreement getPreferredAgreement() {
        return LoginConfigurationProvider.getLoginConfiguration().getPreferredAgreement();
    }

    /**
     * Zero makes the fragment keep its empty-list text hidden.
     */
    @Override
    public int getEmptyItemTextResourceId() {
        return 0;
    }

    @Override
    protected boolean showActionbarUp() {
        // The preferred agreement also decides whether the user may leave; onBackPressed and
        // createOptionsMenu apply the same test.
        UserAndAgreement agreement = LoginConfigurationProvider.getLoginConfiguration().getPreferredAgreement();
        return agreement != null;
    }

    protected int getContentFrame() {
        return R.id.loginContentFrame;
    }

    @Override
    protected int getMainLayoutResourceId() {
        return R.layout.login_activity;
    }

    /**
     * Called by the fragment when the agreement fetch reports that a device token is needed or
     * must be renewed.
     */
    @Override
    public void onMustEnableApp(UserAndAgreement agreement) {
        // If EnableAppActivity started this screen, the agreement is returned to it rather than
        // starting a second EnableAppActivity.
        if (isChangeAgreementDuringAppEnablement()) {
            setResult(RESULT_OK, new Intent().putExtra(EnableAppActivity.DATA_SELECTED_AGREEMENT, agreement));
            finish();
        } else {
            startActivityForResult(EnableAppActivity.getLauncherIntent(this, agreement), REQUEST_ENABLE_APP);
        }
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    private AgreementsFragment getAgreementsFragment() {
        return ((AgreementsFragment) getSupportFragmentManager().findFragmentByTag(TAG_AGREEMENTS_FRAGMENT));
    }

    private boolean isChangeAgreementDuringAppEnablement() {
        // Compares the caller-supplied int extra "requestCode" with EnableAppActivity's
        // select-different-agreement code. A missing extras bundle gives false.
        return getIntent().getExtras() != null ? getIntent().getExtras().getInt("requestCode") == EnableAppActivity.REQUEST_SELECT_DIFFERENT_AGREEMENT : false;
    }

    /**
     * Only the signup item is handled; returning false leaves other items to default handling.
     */
    private final Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.action_agreements_signup) {
                startActivity(LoginConfigurationProvider.getLoginConfiguration().getSignupIntent(AgreementsActivity.this));
                return true;
            }
            return false;
        }
    };

    /**
     * Per-configuration switch that createOptionsMenu reads through getSignupAgreementState to
     * show or hide the signup item.
     */
    public interface State {
        boolean isSignupAgreementEnabled();
    }

    public static class StateEikaCredit implements State {
        @Override
        public boolean isSignupAgreementEnabled() {
            return false;
        }
    }

    public static class StateSweeden implements State {
        @Override
        public boolean isSignupAgreementEnabled() {
            return false;
        }
    }

    public static class StateSparnord implements State {
        @Override
        public boolean isSignupAgreementEnabled() {
            return false;
        }
    }

    public static class StateDefault implements State {
        @Override
        public boolean isSignupAgreementEnabled() {
            return true;
        }
    }
}
