/*
 * Runs the shared login flow for a hosting activity, which must implement LoginCallback.
 * prepareLogin chains app configuration, widget configuration and challenge requests before a
 * subclass-specific login starts. A successful login leads to setupAgreement and getAgreement,
 * then to finalizeLogin, which optionally syncs the push token and device information before
 * loading bank days and reporting success. Each request marks the fragment busy with running() and
 * clears it with stopped() in done(), and the push and device-info steps are skipped while a
 * request is still marked busy. Subclasses supply isRememberUser, loginFailed and
 * resetRememberUser.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.InstanceIdResult;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.BankDayService;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.integration.CustomException;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.login.LoginApiExceptionWrapper;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.launch.service.OperationalStatusService;
import dk.daldelia.android.login.login.model.AgreementConfiguration;
import dk.daldelia.android.login.login.model.Challenge;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.LoginService;
import dk.daldelia.android.login.login.service.UserService;
import dk.daldelia.android.login.statemachine.StateMachine;
import dk.daldelia.android.model.login.LoginMethod;
import dk.daldelia.android.model.login.LoginType;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.model.miscellanious.BankDaysResponse;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.pushmessage.MessageService;
import dk.daldelia.android.pushmessage.model.DeviceInformation;
import dk.daldelia.android.pushmessage.service.PushService;

import java.io.File;

import org.joda.time.DateTime;

/**
 * Base fragment for login screens, holding the callback to the activity and a flag for a pending
 * external-app round trip.
 */
public abstract class AbstractLoginFragment extends AbstractTaskFragment {
    private static final String TAG = AbstractLoginFragment.class.getSimpleName();

    /**
     * Status code constant for the change-PIN case, visible to subclasses.
     */
    protected static final int STATUS_CHANGE_PIN = 5;

    /**
     * Assigned in onAttach by casting the activity, so an activity that does not implement
     * LoginCallback fails there with a ClassCastException.
     */
    protected LoginCallback mListener;
    protected UserAndAgreement[] mAgreements = null;
    /**
     * Set before handing control to another app so a subclass can resume the login when the
     * fragment comes back to the foreground.
     */
    private boolean mIsWaitingFor3rdPartyApp;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (LoginCallback) activity;
    }

    boolean isWaitingFor3rdPartyApp() {
        return mIsWaitingFor3rdPartyApp;
    }

    protected void setIsWaitingFor3rdPartyApp(boolean waitingFor3rdPartyApp) {
        mIsWaitingFor3rdPartyApp = waitingFor3rdPartyApp;
    }

    /**
     * Runs the shared preparation chain first and only then sends the PIN credentials, which the
     * closure keeps until onPrepareSucceded fires.
     */
    void preparePinLogin(final String username, final String password) {
        prepareLogin(new PrepareListener() {
            @Override
            public void onPrepareSucceded() {
                loginWithPin(username, password);
            }
        });
    }

    protected void showLoginProgressDialog() {
        showProgressDialog(R.string.login_loading_label);
    }

    /**
     * Starts the chain app configuration, then widget configuration, then challenge, then
     * prepareListener; a version below the required minimum stops it with onBankBlocked instead.
     */
    void prepareLogin(final PrepareListener prepareListener) {
        running();
        showLoginProgressDialog();

        CoreService.getAppConfiguration(new AbstractResponseListener<AppConfigurationModel>(this) {
            @Override
            public void success(AppConfigurationModel response) {
                // A null configuration body starts neither the next step nor the blocked callback.
                if (response != null) {

                    if (validateAppVersion(response)) {
                        getWidgetConfiguration(prepareListener);
                    } else {
                        mListener.onBankBlocked(response);
                    }
                }
            }

            @Override
            public void error(NetworkError networkError, AppConfigurationModel response) {
                // A network error ends the chain here, and the subclass's loginFailed resets the
                // screen.
                super.error(networkError, response);
                loginFailed();
            }

            @Override
            public void done() {
                super.done();
                stopped();
            }
        });

    }

    /**
     * Compares the installed versionCode with the server minimum: installed 120 against required
     * 118 returns true, while 115 returns false and the caller reports the bank as blocked.
     */
    protected boolean validateAppVersion(AppConfigurationModel response) {
        Context context = MobilebankApplication.getMobilbankApplication();
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return versionCode >= response.getRequiredMinVersionAndroid();
        } catch (NumberFormatException ex) {
            Log.w(TAG, "update version not valid", ex);
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return true;
    }

    /**
     * Stores or removes both the username and the customer name together, so they are never left
     * half remembered, and then tells the state machine the login succeeded.
     */
    void rememberUser(final String ssn, final String customerName, final boolean rememberMe) {
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                if (rememberMe) {
                    editor.putString(PreferenceUtils.PreferenceKeys.username.name(), ssn);
                    editor.putString(PreferenceUtils.PreferenceKeys.customerName.name(), customerName);
                } else {
                    editor.remove(PreferenceUtils.PreferenceKeys.username.name());
                    editor.remove(PreferenceUtils.PreferenceKeys.customerName.name());
                }
            }
        });
        StateMachine stateMachine = StateMachine.getInstance();
        stateMachine.getCurrentState().process(StateMachine.Event.LOGGED_IN_SUCCESSFULLY);
    }

    /**
     * Publishes the agreements on the application object before choosing one, so later steps and
     * pinChanged can read them back.
     */
    protected void setupAgreement(final UserAndAgreement[] agreements) {
        Log.d(TAG, "mAgreements is null: [" + (agreements == null) + "]");

        showProgressDialog(R.string.login_loading_label);
        getMobilbankApplication().setAgreements(agreements);

        UserAndAgreement preferedAgreement = LoginConfigurationProvider.getLoginConfiguration().getPreferredAgreement();
        // Without a configured preferred agreement the activity has to let the user pick one, and
        // agreementSelected resumes the flow after that choice.
        if (preferedAgreement == null) {
            mListener.preferedAgreementMissing();
        } else {
            getAgreement(preferedAgreement);
        }
    }

    protected void getAgreement(final UserAndAgreement agreement) {
        showProgressDialog(R.string.login_loading_label);
        // A successful agreement fetch goes straight to finalizeLogin; its response body is not
        // read.
        UserService.getAgreement(new AbstractResponseListener<AgreementConfiguration>(this) {
            @Override
            public void success(AgreementConfiguration response) {
                finalizeLogin();
            }

            @Override
            public void error(NetworkError networkError, AgreementConfiguration response) {
                super.error(networkError, response);
                loginFailed();
            }

            @Override
            public void apiException(RestApiException exception) {
                LoginApiExceptionWrapper exceptionWrapper = new LoginApiExceptionWrapper(exception);
                switch (exceptionWrapper.getApiExceptionType()) {
                    // Both device-token cases lead to the enable-app flow for this agreement
                    // rather than a generic error; every other API error type falls back to the
                    // default handling.
                    case DEVICE_TOKEN_NEEDED:
                    case DEVICE_TOKEN_RENEWAL_NEEDED:
                        // Ask user to enable app.
                        if (mListener != null) {
                            mListener.onMustEnableApp(agreement);
                        }
                        break;
                    default:
                        super.apiException(exception);
                }
            }
        }, agreement);
    }

    /**
     * Returns the configured preferred agreement; the passed array is not consulted.
     */
    protected UserAndAgreement getPreferredAgreement(UserAndAgreement[] userAndAgreements) {
        return LoginConfigurationProvider.getLoginConfiguration().getPreferredAgreement();
    }

    public void agreementSelected() {
        finalizeLogin();
    }

    /**
     * Picks the finishing path from two sync flags: if neither is set, bank days load at once. If
     * only device information is set, it is sent first. If push is set, a fresh token is fetched
     * and registered, then device information follows if still required. Every path ends in
     * initBankDaysHandler.
     */
    private void finalizeLogin() {
        final DeviceInformation deviceInformation = new DeviceInformation();
        boolean pushSyncRequired = PushService.syncRequired();
        boolean deviceInfoSyncRequired = deviceInformation.syncRequired();
        if (!pushSyncRequired && !deviceInfoSyncRequired) {
            initBankDaysHandler();
        } else {
            if (pushSyncRequired) {
                PushService.refreshMessageServiceToken(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // Stores the new token before registering it, since the register call
                        // reads the token from PushService rather than taking it as an argument.
                        PushService.setMessageServiceToken(instanceIdResult.getToken());
                        registerMessageServiceToken(deviceInformation);
                    }
                }, new OnFailureListener() {
                    // Without a token the login goes on as after a failed registration; the push
                    // sync stays required for the next login.
                    @Override
                    public void onFailure(Exception exception) {
                        if (deviceInformation.syncRequired()) {
                            setDeviceInformation(deviceInformation);
                        } else {
                            initBankDaysHandler();
                        }
                    }
                });
            } else {
                setDeviceInformation(deviceInformation);
            }
        }
    }

    /**
     * Loading the bank-days data is the last server step; completeLogin runs only on its success,
     * and an error turns into loginFailed.
     */
    protected void initBankDaysHandler() {
        BankDayService.initBankDaysHandler(new AbstractResponseListener<BankDaysResponse>(this) {
            @Override
            public void success(BankDaysResponse response) {
                completeLogin();
            }

            @Override
            public void error(NetworkError networkError, BankDaysResponse response) {
                super.error(networkError, response);
                loginFailed();
            }
        });
    }

    private void registerMessageServiceToken(final DeviceInformation deviceInformation) {
        // Returns without continuing while another request is marked running, so overlapping
        // callbacks cannot start a second registration.
        if (isRunning()) {
            return;
        } else {
            running();
        }
        PushService.registerMessageServiceToken(new AbstractResponseListener<Void>(this) {
            @Override
            public void success(Void response) {
                // ignored since we only care about done
            }

            @Override
            public void error(NetworkError networkError, Void response) {
                // ignored since we only care about done
            }

            @Override
            public void done() {
                super.done();
                stopped();
                // Reads the sync flag again at this point, so device information is sent only if
                // it still needs syncing.
                if (deviceInformation.syncRequired()) {
                    setDeviceInformation(deviceInformation);
                } else {
                    initBankDaysHandler();
                }
            }
        }, MessageService.FCM);
    }

    /**
     * Sends device information under the same busy guard as token registration, and saves it
     * locally only on success.
     */
    private void setDeviceInformation(final DeviceInformation deviceInformation) {
        if (isRunning()) {
            return;
        } else {
            running();
        }
        PushService.updateDeviceInformation(new AbstractResponseListener<Void>(this) {
            @Override
            public void success(Void response) {
                deviceInformation.saveToSharedPreferences();
            }

            @Override
            public void error(NetworkError networkError, Void response) {
                // ignored since we only care about done
            }

            @Override
            public void done() {
                // Bank days load whether or not the update succeeded, so a failed device sync
                // never blocks login.
                super.done();
                stopped();
                initBankDaysHandler();
            }
        }, deviceInformation);
    }

    /**
     * Wipes local data off the main thread with a progress indicator, then notifies the activity
     * once the background work is done.
     */
    public void clearApplicationData() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                runAndShowProgressIndicator();
            }

            @Override
            protected Void doInBackground(Void... args) {
                try {
                    getMobilbankApplication().setPreferredAgreement(null, null);

                    // The parent of the cache directory is the app's data directory; each entry in
                    // it is deleted except "lib" and "app_launch_images_filesystem".
                    File cache = getActivity().getCacheDir();
                    File appDir = new File(cache.getParent());
                    if (appDir.exists()) {
                        String[] children = appDir.list();
                        for (String s : children) {
                            if (!s.equals("lib") && !s.equals("app_launch_images_filesystem")) {
                                deleteDir(new File(appDir, s));
                                Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s
                                        + " DELETED *******************");
                            }
                        }
                    }

                    // Only preference keys flagged isWipeable are removed, so flags marked
                    // otherwise survive a wipe.
                    PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                        @Override
                        public void edit(SharedPreferences.Editor editor) {
                            for (PreferenceUtils.PreferenceKeys key : PreferenceUtils.PreferenceKeys.values()) {
                                if (key.isWipeable) {
                                    editor.remove(key.name());
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.w(TAG, "problem deleting userdata", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                stopAndHideProgressIndicator();
                onUserDataCleared();
            }
        }.execute();
    }

    /**
     * Deletes depth first so every directory is empty before its own delete; the first child that
     * cannot be deleted makes it return false at once and leave the rest in place.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    void onUserDataCleared() {
        mListener.onUserdataCleared();
    }

    /**
     * Sends the PIN login and, on success, records the user in session and preferences before
     * moving to agreement setup.
     */
    private void loginWithPin(final String username, final String password) {
        running();
        LoginService.login(new AbstractResponseListener<UserAndAgreement[]>(this) {
            @Override
            public void success(UserAndAgreement[] agreementData) {

                // A null or empty result skips the toast and the user bookkeeping, yet still goes
                // on to setupAgreement below.
                if (agreementData != null && agreementData.length != 0) {
                    DateTime lastLogon = agreementData[0].getLastLogon();
                    if(lastLogon != null) {
                        String msg = getString(R.string.login_previousLogin_label_android, MobilebankConfiguration.getInstance().formatDate(lastLogon.toDate()), MobilebankConfiguration.getInstance().formatTime(lastLogon.toDate()));
                        // The previous-login toast is suppressed when the screenshotMode resource
                        // flag is set.
                        if (!getResources().getBoolean(R.bool.screenshotMode)) {
                            DefaultToast.createText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (isRememberUser()) {
                        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                            @Override
                            public void edit(SharedPreferences.Editor editor) {
                                // Resets the stored failed-attempt counter for this user to zero
                                // when the user is remembered.
                                editor.putInt(getLastLoginCountKey(username), 0);
                            }
                        });
                    }

                    MobilebankApplication.getMobilbankApplication().setCurrentUsername(username);

                    MobilebankApplication.getMobilbankApplication().setCurrentCustomername(agreementData[0].getUserName());

                    rememberUser(username, agreementData[0].getUserName(), isRememberUser());
                }

                MobilebankApplication.getMobilbankApplication().setCurrentLoginMethod(LoginMethod.PIN);
                AbstractService.getSessionHandler().setLoginType(LoginType.SSN);
                setupAgreement(agreementData);
            }

            @Override
            public void apiException(RestApiException exception) {
                // The default handling runs first, then a change-PIN error stores the username and
                // passes the current password to the activity's change-PIN flow; every other type
                // fails the login.
                super.apiException(exception);

                LoginApiExceptionWrapper exceptionWrapper = new LoginApiExceptionWrapper(exception);
                switch (exceptionWrapper.getApiExceptionType()) {
                    case CHANGE_PIN:
                        MobilebankApplication.getMobilbankApplication().setCurrentUsername(username);
                        mListener.onMustChangePin(password);
                        break;
                    default:
                        loginFailed();
                }

            }

            @Override
            public void error(NetworkError networkError, UserAndAgreement[] response) {

                // Wraps the network error so the shown message carries the generic login error
                // title.
                CustomException customException = new CustomException(networkError);
                customException.setTitle(R.string.login_user_error_genericTitle);
                super.error(customException, response);

                loginFailed();
            }

            @Override
            public void done() {
                super.done();
                stopped();
            }

            // Builds a per-user key by appending the username to the key name: username "1234"
            // gives "lastLoginFailedCount1234".
            private String getLastLoginCountKey(String username) {
                return PreferenceUtils.PreferenceKeys.lastLoginFailedCount.name() + username;
            }
        }, username, password);
    }

    /**
     * The widget configuration result is ignored; the chain moves on to getChallenge from done(),
     * whether the call succeeded or failed.
     */
    public void getWidgetConfiguration(final PrepareListener prepareListener) {
        OperationalStatusService.getWidgetConfiguration(new AbstractResponseListener<WidgetServiceConfigurationModel>(this) {
            @Override
            public void success(WidgetServiceConfigurationModel body) {
            }

            @Override
            public void error(NetworkError networkError, WidgetServiceConfigurationModel response) {
            }

            @Override
            public void done() {
                super.done();
                getChallenge(prepareListener);
            }
        });
    }

    /**
     * As with widget configuration, the challenge result is ignored and done() always signals that
     * preparation succeeded.
     */
    public void getChallenge(final PrepareListener prepareListener) {
        LoginService.getChallenge(new AbstractResponseListener<Challenge>(this) {
            @Override
            public void success(Challenge body) {
            }

            @Override
            public void error(NetworkError networkError, Challenge response) {
            }

            @Override
            public void done() {
                super.done();
                prepareListener.onPrepareSucceded();
            }
        });
    }

    /**
     * Re-runs agreement setup after a PIN change, using the agreements stored on the application
     * object when present and the mAgreements field otherwise.
     */
    public void pinChanged() {

        UserAndAgreement[] agreementData = (UserAndAgreement[]) getMobilbankApplication().getAgreements();
        if (agreementData != null) {
            setupAgreement(agreementData);
        } else {
            setupAgreement(mAgreements);
        }
    }

    protected void completeLogin() {
        mListener.onLoginSuccess();
    }

    public void cancelledByUser() {
    }

    abstract boolean isRememberUser();

    abstract void loginFailed();

    abstract void resetRememberUser();

    public boolean onBackPressed() {
        return false;
    }

    /**
     * Declared final so no subclass can turn on retention for this fragment.
     */
    @Override
    protected final boolean doRetain() {
        return false;
    }

    /**
     * Implemented by the hosting activity to receive every outcome of the login flow.
     */
    public interface LoginCallback {
        void pageLoading(boolean isLoading);

        void onLoginSuccess();

        void onMustChangePin(String token);

        void preferedAgreementMissing();

        void onMustEnableApp(UserAndAgreement selectedAgreement);

        void onUserdataCleared();

        void onBankBlocked(AppConfigurationModel response);
    }

    /**
     * Called once the preparation chain has finished, to start the actual login request.
     */
    interface PrepareListener {
        void onPrepareSucceded();
    }


}
