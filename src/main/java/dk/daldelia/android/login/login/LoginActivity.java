/*
 * Runs the login screen. It puts one login fragment in the content frame: an auto-login fragment
 * when user and password extras are given, otherwise the configured login fragment. It then reacts
 * to callbacks from fragments, dialogs, a headless status worker and the StateMachine singleton.
 * Lifecycle and operational-status events are fed into the current StateMachine state, and
 * REFRESH_OPERATIONAL_STATUS actions return through handleAction to the worker. PIN change, app
 * enabling, agreement selection and signing are started for result and routed back to the login
 * fragment. On success, openStartActivity picks the next screen from the success-intent extra and
 * finishes.
 */
package dk.daldelia.android.login.login;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.configuration.ShakeAndBakeActivity;
import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.integration.OnAppConfigurationLoaded;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.launch.OperationalStatusLaunchWorker;
import dk.daldelia.android.login.launch.model.OperationalStatus;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.statemachine.StateMachine;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.model.miscellanious.BankMarketing;

import net.hockeyapp.android.CrashManager;

/**
 * This Activity lets the user choose and authenticate against a specific agreement.
 * 
 */
public class LoginActivity extends AbstractTaskActivity implements LoginAutoFragment.Callback, LoginFragmentDK.Callback, AbstractLoginFragment.LoginCallback, GenericDialog.Callback, LoginFragmentNO.Callback, AbstractLoginFragmentSE.Callback, BankIdMobileLoginDialog.LoginDialogListener, ActivityProvider, OperationalStatusLaunchWorker.Callback, StateMachine.ActionHandler, LoginPinFingerprintFragment.Callback, OnAppConfigurationLoaded {
    private static final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Request codes for activities started for result, checked in onActivityResult;
	 * REQUEST_SIGNING_FLOW below belongs to the same group.
	 */
	private static final int REQUEST_CHANGE_PIN = 1;
	private static final int REQUEST_AGREEMENT_SELECTION = 2;
    private static final int REQUEST_ENABLE_APP = 3;
	
    /**
     * Tags that let onCreate and the dialog callbacks find fragments already added, so a recreated
     * activity reuses them instead of adding duplicates.
     */
    private static final String TAG_OPERATIONAL_STATUS_WORKER = LoginActivity.class.getName() + "TAG_LAUNCH_WORKER";
    private static final String TAG_BANKID_NO_DIALOG = LoginActivity.class.getName() + ".TAG_BANKID_NO_DIALOG";
	/**
	 * Bundle key that carries mGooglePlayUrl across recreation through onSaveInstanceState and
	 * onCreate.
	 */
	private static final String DATA_GOOGLE_PLAY_URL = LoginActivity.class.getSimpleName() + ".DATA_GOOGLE_PLAY_URL";

	/**
	 * Extra key for the optional Intent that openStartActivity reads after a successful login.
	 */
	private static final String DATA_ON_SUCCESS_INTENT = "DATA_ON_SUCCESS_INTENT";

    /**
     * Request codes naming which dialog answered in questionOk, questionCancelled and alertOk;
     * alertOk treats any code other than the notification code as the update dialog.
     */
    private static final int DATA_FINGERPRINT_DIALOG_REQUEST_CODE = 866;
    private static final int DATA_CONFIRMATION_DIALOG_DOWNLOADBANKID_REQUEST_CODE = 867;
    private static final int DATA_CONFIRMATION_DIALOG_REQUEST_CODE = 868;
    private static final int DATA_NOTIFICATION_DIALOG_REQUEST_CODE = 869;
    public static final String FRAGMENT_TAG_DIALOG = "FRAGMENT_TAG_DIALOG";
    public static final int DATA_SIGNING_FLOW_DIALOG_REQUEST_CODE = 999;
	
	/**
	 * Supplied by the login configuration: onCreate inflates its menu, updateChangeUserMenuItem
	 * uses isEnableChangeUser, and getLoginFragment gives the fragment placed on create, refresh
	 * and fingerprint fallback.
	 */
	public interface State {
		int EMPTY_MENU_ID = 0;

		int getMenuResourceId();

		boolean isEnableChangeUser();

		boolean isSetPinEnabled();

		boolean isNOBankId2Enabled();
		
		AbstractLoginFragment getLoginFragment();
	}
	
	/**
	 * Never asks for a dialog, so onLoginSuccess goes straight to openStartActivity; its start
	 * intent is null.
	 */
	public static class DefaultLoginSuccessState implements LoginSuccessState {

		@Override
		public Intent getStartIntent(Context context) {
			return null;
		}

		@Override
		public boolean showDialog(ActivityProvider activity) {
			return false;
		}
	}

    /**
     * When showDialog returns true, onLoginSuccess stops, and the answer to the
     * DATA_SIGNING_FLOW_DIALOG_REQUEST_CODE question drives navigation: OK starts getStartIntent
     * for result, cancel calls openStartActivity.
     */
    public interface LoginSuccessState {
        Intent getStartIntent(Context context);

        boolean showDialog(ActivityProvider activity);
    }

	private static final String FRAGMENT_TAG_LOGIN = "FRAGMENT_TAG_LOGIN";
	private static final int REQUEST_SIGNING_FLOW = 4;
	

	/**
	 * Found by tag or created in onCreate; handleAction calls it, so it must be set before state
	 * machine actions arrive.
	 */
	private OperationalStatusLaunchWorker mWorker;
	private Toolbar mToolbar;
	/**
	 * Set by onBankBlocked and saved across recreation; a non-empty value makes showUpdateDialog
	 * show, and alertOk opens it.
	 */
	private String mGooglePlayUrl = null;
	private LoginSuccessState mLoginSuccessState;
    /**
     * Cached by showNotificationDialog and read by getNotificationHashValue and alertOk.
     */
    private AppConfigurationModel mAppConfiguration;

    public final static int REQ_CODE = 1001;

    /**
     * Menu item to enable and disable when login state changes.
     */
	private MenuItem mChangeUserMenuItem = null;
	
	/**
	 * Listening to click events from the menu.
	 */


	Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {

		/**
		 * Handle menu clicks.
		 * @param item The selected menu item.
		 * @return true if item was was handled, otherwise false.
		 */
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
            // Starts as true, and only the final else clears it, so unknown items fall back to
            // default handling.
            boolean processed = true;
			int itemId = item.getItemId();
			
			if (itemId == R.id.action_changeuser) {
				confirmResetUser();

			} else if (itemId == R.id.action_logon_signup) {
				startActivity(LoginConfigurationProvider.getLoginConfiguration().getSignupIntent(MobilebankApplication.getMobilbankApplication()));
			} else if (itemId == R.id.action_change_enviroment) {
				startActivity(ShakeAndBakeActivity.getLauncherIntent(LoginActivity.this.getMobilbankApplication()));
			} else {
				processed = false;
			}
			return processed;
		}
	};


    /**
     * Extra keys for auto-login; onCreate uses LoginAutoFragment only when both user and password
     * are non-null, and the agreement id may be null.
     */
    private static final String SIGNUP_LOGIN_USER = LoginActivity.class.getSimpleName() + ".SIGNUP_LOGIN_USER";
    private static final String SIGNUP_LOGIN_PASSWORD = LoginActivity.class.getSimpleName() + ".SIGNUP_LOGIN_PASSWORD";
    private static final String SIGNUP_LOGIN_AGREEMENT_ID = LoginActivity.class.getSimpleName() + ".SIGNUP_LOGIN_AGREEMENTID";

    /**
     * Actions that openStartActivity checks on the success intent. ACTION_CHANGE_PIN_FOR_RESULT
     * isn't compared there, so an intent with it is started like any other.
     */
    public static final String ACTION_LOGIN_FOR_RESULT = LoginActivity.class.getSimpleName() + ".ACTION_LOGIN_FOR_RESULT";
    public static final String ACTION_FOR_RESULT = LoginActivity.class.getSimpleName() + ".ACTION_FOR_RESULT";
    public static final String ACTION_CHANGE_PIN_FOR_RESULT = LoginActivity.class.getSimpleName() + ".ACTION_CHANGE_PIN_FOR_RESULT";

    /**
     * Returns an Intent with which you can start the LoginActivity.
     * If the signup information is provided in the user,password parameter the activity will auto log on the user.
     */
    public static Intent getLaucherIntent(Context context, Intent onSuccessIntent, String user, String password, String agreementId) {
        // Null arguments are stored as null extras, so getStringExtra returns null in onCreate and
        // the configured fragment is used instead of auto-login.
        Intent result = new Intent(context, LoginActivity.class);
        result.putExtra(DATA_ON_SUCCESS_INTENT, onSuccessIntent);
        result.putExtra(SIGNUP_LOGIN_USER, user);
        result.putExtra(SIGNUP_LOGIN_PASSWORD, password);
        result.putExtra(SIGNUP_LOGIN_AGREEMENT_ID, agreementId);

        return result;
    }


	/**
	 * Returns an Intent with which you can start the LoginActivity.
	 * 
	 * @param context
	 *            Context used to create the intent.
	 * @param onSuccessIntent
	 *            Optional Intent to be started after successful login. If null
	 *            the application launcher intent is started.
	 * @return Login intent to start.
	 */
	
	public static Intent getLaucherIntent(Context context, Intent onSuccessIntent) {
		// Passes null credentials, so no auto-login takes place.
		return getLaucherIntent(context, onSuccessIntent, null, null, null);
	}

	@Override
	protected int getMainLayoutResourceId() {
		return R.layout.login_activity;
	}

	@Override
	protected int getTitleId() {
		return R.string.login_title;
	}

	@Override
	protected boolean showActionbarUp() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity uses its own toolbar, since hasStandardToolBar returns false; the close
		// icon just finishes the activity.
		mToolbar = (Toolbar) findViewById(R.id.loginToolbar);
		mToolbar.setTitle(R.string.login_title);
		mToolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
		mToolbar.setNavigationContentDescription(R.string.app_close_action);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The menu comes from the login state. adjustMenu must follow the inflation and calls
		// setVisible on the signup and environment items directly, so that menu must contain them.
		mToolbar.inflateMenu(LoginConfigurationProvider.getLoginConfiguration().getLoginState().getMenuResourceId());
		adjustMenu();

		mToolbar.setOnMenuItemClickListener(mOnMenuItemClickListener);


        String user = getIntent().getStringExtra(SIGNUP_LOGIN_USER);
        String password = getIntent().getStringExtra(SIGNUP_LOGIN_PASSWORD);
        String agreementId = getIntent().getStringExtra(SIGNUP_LOGIN_AGREEMENT_ID);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Adds a fragment only when none exists under the tag, so after recreation the fragment
		// restored by the manager is kept.
		if (getLoginFragment() == null) {


            if (user != null && password != null) {
                ft.add(getContentFrame(), LoginAutoFragment.newInstance(user, password, agreementId), FRAGMENT_TAG_LOGIN);
                ft.commit();
            } else {
                ft.add(getContentFrame(), LoginConfigurationProvider.getLoginConfiguration().getLoginState().getLoginFragment(), FRAGMENT_TAG_LOGIN);
                ft.commit();
            }
		}
		// Restores the update URL saved in onSaveInstanceState; it is null on a fresh start.
		mGooglePlayUrl = savedInstanceState != null ? savedInstanceState.getString(DATA_GOOGLE_PLAY_URL) : null;

        mLoginSuccessState = LoginConfigurationProvider.getLoginConfiguration().getLoginSuccessState();
        // Reuses the worker restored under its tag; otherwise a new one is added without a
        // container.
        mWorker = (OperationalStatusLaunchWorker) getSupportFragmentManager().findFragmentByTag(TAG_OPERATIONAL_STATUS_WORKER);

        if(mWorker == null){
            mWorker = OperationalStatusLaunchWorker.newInstance();
            getSupportFragmentManager().beginTransaction().add(mWorker, TAG_OPERATIONAL_STATUS_WORKER).commit();
        }




        // If the app configuration is already loaded, the notice is checked now. Otherwise
        // onAppConfigurationLoaded does it later, and onDestroy unregisters the listener.
        if (AbstractService.getSessionHandler().getAppConfiguration() == null) {
            /**
             * Register to the listener if the app configuration is not loaded yet
             */
            CoreService.registerOnAppConfigurationLoadedListener(this);
        } else {
            showNotificationDialog();
        }
	}

	private int getContentFrame() {
		return R.id.loginContentFrame;
	}


	@Override
	protected void onResume() {
        super.onResume();
        // Feeds LOGIN_ONRESUME into the current state and passes this activity for both callback
        // arguments, so resulting actions come back to handleAction.
        StateMachine.handleNextState(StateMachine.getInstance().getCurrentState().process(StateMachine.Event.LOGIN_ONRESUME), this, this);

        // Crash reporting is registered only when the appId string resource is non-empty.
        if (!TextUtils.isEmpty(getString(R.string.appId))) {
			CrashManager.register(this, getString(R.string.appId));
		}
	}

	@Override
    protected void onRestart() {
        super.onRestart();

        // If not waiting for 3rd party app response
        if (!getLoginFragment().isWaitingFor3rdPartyApp()) {
            StateMachine.handleNextState(StateMachine.getInstance().getCurrentState().process(StateMachine.Event.LOGIN_ONRESTART), this, this);
        }
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, whether or not onCreate registered the listener.
        CoreService.unregisterOnAppConfigurationLoadedListener(this);
	}

	/**
	 * Returns null when no fragment is under the tag; onBackPressed and loginCancelled check for
	 * this.
	 */
	private AbstractLoginFragment getLoginFragment() {
		return (AbstractLoginFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOGIN);
	}

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent reads (the success intent in
        // openStartActivity) see the newest extras.
        setIntent(intent);
	}

	private void adjustMenu() {
        Menu menu = mToolbar.getMenu();

		// Signup shows only when signup agreements are enabled, and the environment switch is
		// always hidden here.
		menu.findItem(R.id.action_logon_signup).setVisible(LoginConfigurationProvider.getLoginConfiguration().getSignupAgreementState().isSignupAgreementEnabled());
		menu.findItem(R.id.action_change_enviroment).setVisible(false);

		// Kept so updateChangeUserMenuItem can toggle it later, for example after user data is
		// cleared.
		mChangeUserMenuItem = menu.findItem(R.id.action_changeuser);
        updateChangeUserMenuItem();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(DATA_GOOGLE_PLAY_URL, mGooglePlayUrl);
	}

	/**
	 * Once the provided code changing activity finishes the action being taken
	 * can now be verified.
	 */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Agreement selection notifies the fragment whatever the result code. Enable-app passes on
		// the chosen agreement only on RESULT_OK and expects data with that extra. For PIN change,
		// RESULT_OK confirms, and any other result still leaves through openStartActivity; for
		// example, code 1 with RESULT_CANCELED goes to openStartActivity, which finishes.
		if (requestCode == REQUEST_AGREEMENT_SELECTION) {
			getLoginFragment().agreementSelected();

		} else if (requestCode == REQUEST_ENABLE_APP && resultCode == RESULT_OK) {
            getLoginFragment().getAgreement((UserAndAgreement) data.getExtras().getSerializable(EnableAppActivity.DATA_SELECTED_AGREEMENT));

		} else if (requestCode == REQUEST_CHANGE_PIN && resultCode == RESULT_OK) {
			DefaultToast.showShortToast(R.string.login_changePin_pincode_changed);
            getLoginFragment().pinChanged();

        } else if (requestCode == REQUEST_CHANGE_PIN){

				openStartActivity();


        } else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void confirmResetUser() {
        // OK is handled in questionOk, which asks the fragment to clear data; onUserdataCleared
        // then refreshes the fragment and the menu.
        showConfirmationDialog(R.string.login_changeUser_title, R.string.login_changeUser_label, DATA_CONFIRMATION_DIALOG_REQUEST_CODE);
	}

    @Override
    public void fingerPrintFailedResetToPinLogin(final String message) {
        // Drops to the non-fingerprint flow: the current fragment is removed, the back stack is
        // popped, and a fresh configured fragment is put in under the same tag.
        DefaultToast.showLongToast(message);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.remove(getLoginFragment());
        fm.popBackStack();

        ft.replace(getContentFrame(), LoginConfigurationProvider.getLoginConfiguration().getLoginState().getLoginFragment(), FRAGMENT_TAG_LOGIN);
        ft.commit();
    }

    @Override
    public void fingerPrintFailedOpenDialog() {
        // On OK, questionOk disables fingerprint login and then sets the enable flag; on cancel,
        // questionCancelled only disables it.
        showConfirmationDialog(R.string.login_fingerprint_renewal_title,
                R.string.login_fingerprint_renewal_label,
                true,
                R.string.login_fingerprint_renewal_action,
                DATA_FINGERPRINT_DIALOG_REQUEST_CODE);
    }

    @Override
    public void onLoginSuccess() {
		// When the success state shows a dialog, the progress dialog stays and that dialog's
		// answer continues the flow.
		if (mLoginSuccessState.showDialog(this)) {
			return;
		}
		cancelProgressDialog();
		openStartActivity();
	}

	private void openStartActivity() {
		// Every path ends in finish(). LOGIN_FOR_RESULT brings the bank default screen to the top;
		// FOR_RESULT only sets RESULT_OK for the caller; any other intent starts in a cleared new
		// task; no intent opens the application launcher.
		Intent onSuccessIntent = getIntent().getParcelableExtra(DATA_ON_SUCCESS_INTENT);
		if (onSuccessIntent != null) {
			if (ACTION_LOGIN_FOR_RESULT.equals(onSuccessIntent.getAction())) {
				Intent intent = getBankConfiguration().getDefaultIntent(this);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			} else if (ACTION_FOR_RESULT.equals(onSuccessIntent.getAction())) {
				setResult(RESULT_OK);
			} else {
				onSuccessIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startMainActivity(onSuccessIntent);
			}
		} else {
			startActivity(getMobilbankApplication().getLauncherIntent());
		}
		finish();
	}

	/**
	 * If there is a valid google play URL displays a dialog and waits for user
	 * action.
	 * 
	 * @return true if an update is needed otherwise false.
	 */

	private boolean showUpdateDialog() {
		// An empty or null URL means no update is needed; the dialog's OK reaches alertOk, whose
		// non-notification branch opens mGooglePlayUrl.
		if (TextUtils.isEmpty(mGooglePlayUrl)) {
			return false;
		}

        showAlertDialog(R.string.app_versionInvalid_title, R.string.app_versionInvalid_label, true, R.string.app_updateFromPlay_action);
		return true;
	}


    /**
     * Removes the fragment from the container and adds a new instance.
     * Used by views for when they want to clear their data.
     */
    private void refreshLoginFragment() {
        // replace swaps out whatever fragment is in the frame, such as an auto-login or
        // fingerprint one, for a fresh configured fragment under the same tag, which drops its
        // entered data.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(getContentFrame(), LoginConfigurationProvider.getLoginConfiguration().getLoginState().getLoginFragment(), FRAGMENT_TAG_LOGIN);
        ft.commit();
    }


    private void showNotificationDialog() {
        // Refreshes the cached configuration; a notice shows only when marketing is active and its
        // hash differs from the stored one.
        mAppConfiguration = AbstractService.getSessionHandler().getAppConfiguration();

        if (mAppConfiguration != null && mAppConfiguration.getBankMarketing() != null) {

            BankMarketing bankMarketing = mAppConfiguration.getBankMarketing();

            if (bankMarketing.isActive() && !isNotificationPreviouslySeenByUser()) {
                showAlertDialog(getString(R.string.notification_title),bankMarketing.getMarketing(), DATA_NOTIFICATION_DIALOG_REQUEST_CODE);
            }


        }
    }

    private boolean isNotificationPreviouslySeenByUser() {

        // Counts as seen when the hash stored by alertOk equals the current one; if none is
        // stored, the empty default is compared.
        String notificationHashValue = getNotificationHashValue();
        String previousHashValue = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.notificationDialogHash, "");

        return notificationHashValue.equals(previousHashValue);
    }

    private String getNotificationHashValue() {
        try {
            // Any exception here, such as a null configuration or null marketing, gives an empty
            // hash, which alertOk won't store.
            return mAppConfiguration.getBankMarketing().getMd5HashValue();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Callback from the CoreLibrary.
     */

    @Override
    public void onAppConfigurationLoaded() {
        // Reached only when onCreate registered this activity because the configuration wasn't
        // loaded yet.
        showNotificationDialog();
    }

    //CallBacks

	/**
	 * Callback from the Network layer when the application is blocked due to
	 * version to old. An update is required.
	 */

    @Override
	public void onBankBlocked(AppConfigurationModel appConfiguration) {
		// When the configuration has no Android update link, a market URI built from this package
		// name is used instead; the URL is kept in the field so it survives recreation.
		cancelProgressDialog();
		// Save valid URL
		if (TextUtils.isEmpty(appConfiguration.getUpdateLinkAndroid())) {
			mGooglePlayUrl = "market://details?id=" + getPackageName();
		} else {
			mGooglePlayUrl = appConfiguration.getUpdateLinkAndroid();
		}
		// Show update dialog
		showUpdateDialog();
	}

    @Override
    public void questionOk(int requestCode) {
        // Clearing data returns before super; every other code runs its branches and then super.
        // The signing code starts the success state's intent for result under
        // REQUEST_SIGNING_FLOW.
        if(DATA_CONFIRMATION_DIALOG_REQUEST_CODE == requestCode) {
            getLoginFragment().clearApplicationData();
            return;
        } else if(DATA_SIGNING_FLOW_DIALOG_REQUEST_CODE == requestCode) {
            startActivityForResult(mLoginSuccessState.getStartIntent(this), REQUEST_SIGNING_FLOW);
        }

        if(DATA_CONFIRMATION_DIALOG_DOWNLOADBANKID_REQUEST_CODE == requestCode) {
            // Tries the market URL first; if no activity can handle it, ActivityNotFoundException
            // sends the user to the web URL.
            try {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.login_loginTypeSwedishBankID_installApp_url_market_label_android))));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.login_loginTypeSwedishBankID_installApp_url_market_label_web))));
            }
        }

        if(DATA_FINGERPRINT_DIALOG_REQUEST_CODE == requestCode){

            // Disables current fingerprint login, then sets the enable flag, so fingerprint can be
            // set up again.
            FingerprintKeystoreManager.disableFingerprintLogin();
            FingerprintKeystoreManager.setFlagEnableFingerprintLogin();

        }

        super.questionOk(requestCode);
    }

    @Override
    public void questionCancelled(int requestCode) {
        // Declining the signing flow still completes login through openStartActivity.
        if(DATA_SIGNING_FLOW_DIALOG_REQUEST_CODE == requestCode) {
            openStartActivity();
        } else if(DATA_FINGERPRINT_DIALOG_REQUEST_CODE == requestCode){

            FingerprintKeystoreManager.disableFingerprintLogin();

        }

        super.questionCancelled(requestCode);
    }

    @Override
	public void alertOk(int requestCode) {
		// The notice code stores the hash so the same marketing text isn't shown again. Any other
		// code closes the screen and opens the store; for example, with an empty update link,
		// onBankBlocked's market URI is launched.
		super.alertOk(requestCode);
		if (requestCode == DATA_NOTIFICATION_DIALOG_REQUEST_CODE) {
            final String hashValue = getNotificationHashValue();
            if (!TextUtils.isEmpty(hashValue)) {
                PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                    @Override
                    public void edit(SharedPreferences.Editor editor) {
                        editor.putString(PreferenceUtils.PreferenceKeys.notificationDialogHash.name(), hashValue);
                    }
                });
            }
		} else {
			finish();
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse(mGooglePlayUrl));
			startActivity(marketIntent);
		}
	}

    @Override
    public void onUserdataCleared() {
        // Replaces the fragment so cleared data isn't shown, then rechecks whether change-user
        // should be visible.
        refreshLoginFragment();
        updateChangeUserMenuItem();
    }

    @Override
    public void preferedAgreementMissing() {
        // The agreements screen is started for result; any result leads onActivityResult to call
        // agreementSelected.
        startActivityForResult(AgreementsActivity.getLauncherIntent(this, true), REQUEST_AGREEMENT_SELECTION);
	}

    @Override
    public void updateChangeUserMenuItem() {
        if (mChangeUserMenuItem != null) {
            // The null check covers calls made before adjustMenu has found the item.
            mChangeUserMenuItem.setVisible(LoginConfigurationProvider.getLoginConfiguration().getLoginState().isEnableChangeUser());
        }
	}


	@Override
	public void onBackPressed() {
		// The fragment handles back first. RESULT_OK is set either way, so a caller that started
		// this for result sees OK even when the user leaves with back.
		boolean handled = false;
		AbstractLoginFragment loginFragment = getLoginFragment();
        if (loginFragment != null) {
            handled = loginFragment.onBackPressed();
        }
        setResult(RESULT_OK);
        if (!handled) {
            super.onBackPressed();
        }
	}

    @Override
    public void onMustChangePin(String userName) {
        cancelProgressDialog();
        // Hides progress before leaving; the result comes back under REQUEST_CHANGE_PIN.
        startActivityForResult(ChangePinActivity.getLaucherIntent(this, userName), REQUEST_CHANGE_PIN);
	}

    @Override
    public void onMustEnableApp(UserAndAgreement userAndAgreement) {
        cancelProgressDialog();
        // The result with the selected agreement returns under REQUEST_ENABLE_APP.
        startActivityForResult(EnableAppActivity.getLauncherIntent(this, userAndAgreement), REQUEST_ENABLE_APP);
	}

    @Override
    public void pageLoading(boolean loading) {
        if (loading) {
            showProgressBar();
        } else {
            hideProgressBar();
        }
	}

    @Override
    public void showBankIdNoProgressDialog(String autoLoginToken) {
        // Shown under a fixed tag so hideBankIdNoLoginProgressDialog and userMayCancel can find it
        // again.
        BankIdMobileLoginDialog.newInstance(autoLoginToken).show(getSupportFragmentManager(), TAG_BANKID_NO_DIALOG);
	}

    @Override
    public void hideBankIdNoLoginProgressDialog() {
        BankIdMobileLoginDialog dialog = (BankIdMobileLoginDialog) getSupportFragmentManager().findFragmentByTag(TAG_BANKID_NO_DIALOG);
		// Skipped when the activity is destroyed or finishing; dismissAllowingStateLoss avoids an
		// exception if state was already saved.
		if (dialog != null && !isTaskActivityDestroyed() && !isFinishing()) {
			dialog.dismissAllowingStateLoss();
		}
	}

    @Override
    public void loginCancelled() {
        AbstractLoginFragment loginFragment = getLoginFragment();
        if (loginFragment != null) {
	        // Forwards the cancel from the BankID dialog to the fragment, if one exists.
	        loginFragment.cancelledByUser();
	    }
	}

    @Override
    public void userMayCancel(boolean userMayCancelAtAllTimes) {
        // Finds the dialog by tag and does nothing if it isn't showing.
        BankIdMobileLoginDialog dialog = (BankIdMobileLoginDialog) getSupportFragmentManager().findFragmentByTag(TAG_BANKID_NO_DIALOG);
	    if (dialog != null) {
		    dialog.setUserMayCancel(userMayCancelAtAllTimes);
	    }
    }

    @Override
    public void autoLoginFailed() {
        // Replaces the auto-login fragment with the configured login fragment, so the user can log
        // in by hand.
        refreshLoginFragment();
	}

    @Override
    public void showDownloadBankIdDialog() {
        // OK reaches the download branch in questionOk, which opens the store or web link.
        showConfirmationDialog(R.string.login_loginTypeSwedishBankID_installApp_title,
                R.string.login_loginTypeSwedishBankID_installApp_label_android,
                true,
                R.string.login_loginTypeSwedishBankID_installApp_action_android,
                DATA_CONFIRMATION_DIALOG_DOWNLOADBANKID_REQUEST_CODE);
	}

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Every service configuration counts as available on the login screen.
        return true;
    }

	@Override
	protected boolean hasStandardToolBar() {
		return false;
	}

	//Callbacks from OperationalStatusLaunchWorker
	@Override
    public void onWorkerStarted() {
	}

	@Override
    public void onWorkerDone() {
	}

	@Override
    public void onOperationalStatus(OperationalStatus status) {
        // Status results and errors feed the same OPERATIONAL_STATUS event; the status value
        // itself is not inspected here.
        StateMachine.handleNextState(StateMachine.getInstance().getCurrentState().process(StateMachine.Event.OPERATIONAL_STATUS), this, this);
	}

	@Override
    public void onError() {
        StateMachine.handleNextState(StateMachine.getInstance().getCurrentState().process(StateMachine.Event.OPERATIONAL_STATUS), this, this);
	}

	//Callbacks from StateMachine

	@Override
    public void handleAction(StateMachine.Action action) {
		// Only REFRESH_OPERATIONAL_STATUS is handled, by asking the worker for status with true;
		// other actions are ignored.
		switch (action) {
			case REFRESH_OPERATIONAL_STATUS:
				mWorker.getOperationalStatus(true);
				break;
		}
	}

	@Override
    public void onNormalStatus() {
	}

	@Override
	protected boolean isSecure() {
		return false;
	}

	@Override
	public AbstractTaskActivity getTaskActivity() {
		// Provides this activity to callers that take it as an ActivityProvider, such as
		// LoginSuccessState.showDialog.
		return this;
	}
}
