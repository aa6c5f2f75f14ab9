/*
 * Hosts the accessibility menu screen and answers the fragment's requests for shared menu entries
 * and logout. On creation it can start the login flow when the launcher intent asks for it, and it
 * attaches a single AccessibilityFragment, reusing one the FragmentManager already holds. After
 * login returns, the dashboard configuration and session login type decide the next step: open
 * settings, prompt about fingerprint login, or open a pending deep link. The fingerprint prompt's
 * answers record that the user was prompted, and only the positive answer opens settings at the
 * fingerprint section.
 */
package dk.daldelia.android.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.model.AccessibilityMenuItem;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.login.LoginType;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetActionLogout;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityActivity extends AbstractTaskActivity implements AccessibilityFragment.Callback {
    /**
     * Intent extra key that carries the doLogin flag from getLauncherIntent to onCreate.
     */
    private static final String EXTRA_DO_LOGIN = DashboardActivity.class.getSimpleName() + ".EXTRA_DO_LOGIN";
    /**
     * Request codes that tell apart the login result, the settings screen and the fingerprint
     * dialogue answers in the callbacks below.
     */
    private static final int REQ_CODE_LOGIN = 1876;
    private static final int REQ_SETTINGS = 1769;
    private static final int REQ_DIALOGUE_FINGERPRINT_LOGIN = 4567;

    /**
     * Used both as the log tag and as the fragment tag, so findFragmentByTag in onCreate looks up
     * the fragment added under this same string.
     */
    private static final String TAG = AccessibilityActivity.class.getName() + ".TAG";
    private AccessibilityFragment mFragment;

    @Override
    protected int getTitleId() {
        return 0;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration mBankConfiguration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return false;
    }

    /**
     * Builds the intent that starts this screen; with doLogin true and no one logged in, onCreate
     * opens login on top of it.
     */
    public static Intent getLauncherIntent(Context context, boolean doLogin) {
        Intent intent = new Intent(context, AccessibilityActivity.class);
        intent.putExtra(EXTRA_DO_LOGIN, doLogin);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // login was requested by the launcher intent and the user is not logged in yet
        if (getIntent().getBooleanExtra(EXTRA_DO_LOGIN, false) && !MobilebankApplication.isLoggedIn()) {
            Log.d(TAG, "onCreate: doLogin");
            startActivityForResult(DashboardConfigurationProvider.getDashboardConfiguration().getLoginForResultIntent(this), REQ_CODE_LOGIN);
            // Clears the flag on the held intent so a later read of it returns false and login is
            // not started a second time.
            getIntent().putExtra(EXTRA_DO_LOGIN, false);
        }

        final FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored the fragment under TAG, so it
        // is looked up first and only added when absent, which keeps one menu fragment in the
        // content frame.
        mFragment = (AccessibilityFragment) fm.findFragmentByTag(TAG);
        Log.d(TAG, "AccessibilityFragment retrieved from FragmentManager: " + mFragment);
        if (mFragment == null) {
            mFragment = AccessibilityFragment.newInstance();
            Log.d(TAG, "AccessibilityFragment created with newInstance(): " + mFragment);
            fm.beginTransaction().add(getMainContentFrameResourceId(), mFragment, TAG).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Handled for any result code; the branches below read the current configuration and
            // session state rather than the returned intent.
            case REQ_CODE_LOGIN:
                // Branches are tried in order: settings wins, then the fingerprint prompt when it
                // is enabled and the user logged in with a type other than BANKID_NO, then a deep
                // link whenever any login type exists. With no login type set, nothing happens.
                if (DashboardConfigurationProvider.getDashboardConfiguration().isOpenSettingsEnabled()) {
                    openSettings(null);
                } else if (DashboardConfigurationProvider.getDashboardConfiguration().isPromptEnableFingerprintLogin()
                        && AbstractService.getSessionHandler().getLoginType() != null && !AbstractService.getSessionHandler().getLoginType().equals(LoginType.BANKID_NO)) {
                    showConfirmationDialog(getString(R.string.firstLaunch_fingerprint_prompt_title),
                            getString(R.string.firstLaunch_fingerprint_prompt_text), true,
                            R.string.firstLaunch_fingerprint_prompt_positive_action,
                            R.string.firstLaunch_fingerprint_prompt_negative_action,
                            R.string.firstLaunch_fingerprint_prompt_neutral_action, REQ_DIALOGUE_FINGERPRINT_LOGIN);
                    // Focus may be null, so the event is sent only when a view has focus.
                    if (getCurrentFocus() != null) {
                        getCurrentFocus().sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                    }
                } else if (AbstractService.getSessionHandler().getLoginType() != null) {
                    MobilebankApplication.getMobilbankApplication().openDeepLinkIfAvailable();
                }
                break;
            default:
                break;
        }
    }

    private void openSettings(String anchor) {
        startActivityForResult(DashboardConfigurationProvider.getDashboardConfiguration().getSettingsIntent(this, anchor), REQ_SETTINGS);
    }

    /**
     * While logged in, Back logs out through logoutWithGetOverview(false) instead of leaving the
     * screen; only a logged-out user gets the default Back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (MobilebankApplication.isLoggedIn()) {
            logoutWithGetOverview(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Positive answer to the fingerprint prompt: marks the prompt as shown so it is not asked
     * again, then opens settings anchored at SETTING_FINGERPRINT.
     */
    @Override
    public void questionOk(int requestCode) {
        super.questionOk(requestCode);
        switch (requestCode) {
            case REQ_DIALOGUE_FINGERPRINT_LOGIN:
                DashboardConfigurationProvider.getDashboardConfiguration().setFlagUserPromptedForFingerprintLoginOnFirstLaunch();
                openSettings("SETTING_FINGERPRINT");
                break;
            default:
                break;
        }
    }

    /**
     * Cancelling also marks the prompt as shown, but settings are not opened.
     */
    @Override
    public void questionCancelled(int requestCode) {
        super.questionCancelled(requestCode);
        switch (requestCode) {
            case REQ_DIALOGUE_FINGERPRINT_LOGIN:
                DashboardConfigurationProvider.getDashboardConfiguration().setFlagUserPromptedForFingerprintLoginOnFirstLaunch();
                break;
            default:
                break;
        }
    }

    /**
     * Called by the fragment when the logout menu item is tapped; shows progress before handing
     * off to logoutWorker with true.
     */
    @Override
    public void onLogoutRequestedWithRestart() {
        showProgressIndicator();
        logoutWorker.getOverview(true);
    }

    /**
     * Builds the list the fragment appends after its domain items: a general subheader, settings,
     * then either login (logged out) or change agreement plus logout (logged in). Every action
     * returns -1 from getOverviewCount, so the fragment never shows a counter badge on them.
     */
    @Override
    public List<AccessibilityMenuItem> getCommonMenuItems() {
        final ArrayList<AccessibilityMenuItem> commonMenuItems = new ArrayList<AccessibilityMenuItem>();

        boolean isUserLoggedIn = MobilebankApplication.getMobilbankApplication().isLoggedIn();

        commonMenuItems.add(new AccessibilityMenuItem(getResources().getString(R.string.app_general_title)));

        commonMenuItems.add(new AccessibilityMenuItem(new WidgetAction() {
            @Override
            public int getOverviewCount(Overview overview) {
                return -1;
            }

            @Override
            public Intent getAction() {
                return DashboardConfigurationProvider.getDashboardConfiguration().getSettingsIntent(AccessibilityActivity.this, null);
            }

            @Override
            public CharSequence getlabel() {
                return getResources().getString(R.string.settings_title);
            }

        }));

        if (!isUserLoggedIn) {
            commonMenuItems.add(new AccessibilityMenuItem(new WidgetAction() {
                @Override
                public int getOverviewCount(Overview overview) {
                    return -1;
                }

                @Override
                public Intent getAction() {
                    return DashboardConfigurationProvider.getDashboardConfiguration().getLoginForResultIntent(AccessibilityActivity.this);
                }

                @Override
                public CharSequence getlabel() {
                    return getResources().getString(R.string.firstLaunch_login_action);
                }

            }));
        } else {
            commonMenuItems.add(new AccessibilityMenuItem(new WidgetAction() {
                @Override
                public int getOverviewCount(Overview overview) {
                    return -1;
                }

                @Override
                public Intent getAction() {
                    return DashboardConfigurationProvider.getDashboardConfiguration().getSelectAgreementIntent(AccessibilityActivity.this, true);
                }

                @Override
                public CharSequence getlabel() {
                    return getResources().getString(R.string.agreements_changeAgreement_label);
                }
            }));
            // Its intent is null on purpose to the fragment's click handler, which checks for
            // WidgetActionLogout before looking at the intent and calls
            // onLogoutRequestedWithRestart instead.
            commonMenuItems.add(new AccessibilityMenuItem(new WidgetActionLogout() {
                @Override
                public int getOverviewCount(Overview overview) {
                    return -1;
                }

                @Override
                public Intent getAction() {
                    return null;
                }

                @Override
                public CharSequence getlabel() {
                    return getResources().getString(R.string.app_logout_action);
                }
            }));
        }

        return commonMenuItems;
    }
}
