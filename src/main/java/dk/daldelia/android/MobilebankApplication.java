/*
 * Holds the process-wide application object, reached by other code through a static reference. It
 * ties together the bank configuration, the display language, the logged-in session and its idle
 * timeout. onCreate has to run first: it stores the instance, builds the configuration, applies
 * the saved language to the resources, seeds the currency favorites and arms the logout timer.
 * Session data lives in the shared session handler and is read and written through thin typed
 * accessors. When the timer fires, the check is posted to the main thread, which either logs out
 * and relaunches the launcher activity or, while in the background, only broadcasts the close
 * action.
 */
package dk.daldelia.android;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.multidex.MultiDexApplication;

import dk.daldelia.android.PreferenceUtils.PreferenceEditor;
import dk.daldelia.android.PreferenceUtils.PreferenceKeys;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.GenericListener.Visitor;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.pushmessage.model.DeepLink;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import static dk.daldelia.android.integration.AbstractService.getSessionHandler;
import static dk.daldelia.android.integration.AbstractService.invalidateSessionHandler;

public abstract class MobilebankApplication extends MultiDexApplication {
    /**
     * Screens that should close on restart or background timeout listen for this action. Its value
     * is the class name plus a suffix, e.g.
     * "dk.daldelia.android.MobilebankApplication.BROADCAST_CLOSE".
     */
    public static final String BROADCAST_ACTION_CLOSE = MobilebankApplication.class.getName() + ".BROADCAST_CLOSE";
    private static final String TAG = MobilebankApplication.class.getSimpleName();
    private static boolean saveSessionEnabled;
    /**
     * Private file that logout removes through deleteSerializable.
     */
    private static final String SESSSION_HANDLER_FILENAME = "session-handler.ser";
    /**
     * Set in onCreate and null before that; getWeekDays checks for null, while getConfiguration,
     * getDeviceId_2 and the static file helpers assume it is set.
     */
    private static MobilebankApplication applicationContext = null;
    /**
     * Holds at most one pending timer, because startLogoutTimer cancels the previous one before it
     * replaces the field.
     */
    private Timer logoutTimer = null;
    /**
     * Written by setInBackground and read by checkLogoutAndRestart to choose between a full logout
     * with restart and only closing screens.
     */
    private boolean inBackground = false;
    /**
     * Created on the thread that constructs the application. The Timer thread posts through it so
     * that the logout check, the toasts and the activity starts run on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Built once by the subclass hook in onCreate; getConfiguration throws while it is still null.
     */
    private BankConfiguration countryConfiguration;

    /**
     * Subclasses supply the bank-specific configuration. onCreate calls this once; an exception is
     * logged and shown as a toast before the result is dereferenced.
     */
    protected abstract BankConfiguration createBankConfiguration();

    public MobilebankApplication() {
        Log.d(TAG, "Constructor called");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate started");
        // Must be assigned before anything that goes through the static accessors, such as
        // getConfiguration or the file helpers.
        applicationContext = this;
        saveSessionEnabled = getResources().getBoolean(R.bool.saveSessionEnabled);
        try {
            countryConfiguration = createBankConfiguration();
        } catch (Exception e) {
            Log.e(TAG, "error creating configuration. Exit app", e);
            Toast.makeText(this, "Invalid configuration. Exiting", Toast.LENGTH_LONG).show();
        } finally {
            // Fails fast when no configuration could be created
            countryConfiguration.getBaseURL().length();
        }
        // Must run before getLanguageLocale below, which reads back the locale this call writes
        // into the resource configuration.
        updateResourceConfiguration(this);

        Set<String> favorites = PreferenceUtils.getStringSet(PreferenceKeys.currencyFavorites.name());
        // Seeds the favorites only while the stored set is empty: the bank currency, the default
        // converter target and each default currency. Because it is a Set, a currency that appears
        // in more than one of these is stored once.
        if (favorites.size() == 0) {
            favorites.add(countryConfiguration.getCurrency().name());
            favorites.add(countryConfiguration.getDefaultToCurrencyConverterCountryCode().name());
            for (CurrencyType type : countryConfiguration.getDefaultCurrencies()) {
                favorites.add(type.name());
            }
            PreferenceUtils.putStringSet(PreferenceKeys.currencyFavorites.name(), favorites);
        }

        initializeCurrencyFormatter(getLanguageLocale());

        Log.d(TAG, "sessionHandler != null: [" + (false) + "]");
        Log.d(TAG, "saveSessionEnabled: [" + (saveSessionEnabled) + "]");
        // Does nothing when no session handler can be loaded, so a fresh start without a session
        // arms no timer.
        startLogoutTimer();

        addTouchExplorationStateChangeListener();
    }

    // stores the touch exploration state as the simple menu setting and restarts the app

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private void addTouchExplorationStateChangeListener() {

        AccessibilityManager accessibilityManager = (AccessibilityManager) this.getSystemService(ACCESSIBILITY_SERVICE);

        accessibilityManager.addTouchExplorationStateChangeListener(new AccessibilityManager.TouchExplorationStateChangeListener() {
            @Override
            public void onTouchExplorationStateChanged(final boolean enabled) {

                PreferenceUtils.editPreferences(new PreferenceEditor() {
                    @Override
                    public void edit(Editor editor) {
                        editor.putBoolean(PreferenceKeys.simpleMenuEnabled.name(), enabled);
                    }
                });

                // Runs after the preference edit so that the relaunched screens see the new
                // simpleMenuEnabled value.
                restart();
            }
        });
    }

    /**
     * Goes through the static instance, so a call before onCreate fails on the null reference; the
     * IllegalStateException covers an instance whose configuration is still null.
     */
    public static BankConfiguration getConfiguration() {
        BankConfiguration config = getMobilbankApplication().countryConfiguration;
        if (config == null) {
            throw new IllegalStateException("Configuration has not yet been initialized");
        }
        return config;
    }

    private void initializeCurrencyFormatter(Language language) {
        countryConfiguration.setLanguage(language);
    }

    /**
     * Maps the language code of the current resource locale, e.g. "da", to the configuration's
     * matching Language. The result therefore follows whatever updateResourceConfiguration last
     * applied.
     */
    public Language getLanguageLocale() {
        return countryConfiguration.getLocaleByLanguage(getResources().getConfiguration().locale.getLanguage());
    }

    public void setLanguage(final Language language) {
        initializeCurrencyFormatter(language);
        final String languageString = language.locale.getLanguage();
        // The language code is saved before updateResourceConfiguration runs because that method
        // reads it back from preferences to choose the resource locale.
        PreferenceUtils.editPreferences(new PreferenceEditor() {
            @Override
            public void edit(Editor editor) {
                editor.putString(PreferenceKeys.language.name(), languageString);
            }
        });
        updateResourceConfiguration(this);
        // Re-syncs the configuration with the locale that was just applied, replacing the direct
        // assignment made at the start of this method.
        initializeCurrencyFormatter(getLanguageLocale());
        // Listeners are notified last, so strings they reload already come from resources in the
        // new locale.
        GenericListener.notify(new Visitor<OnLanguageChangedListener>() {

            @Override
            public void visit(OnLanguageChangedListener listener) {
                listener.onLanguageChanged(language);
            }
        }, OnLanguageChangedListener.class);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the saved language after each configuration change, replacing the locale
        // delivered in newConfig.
        updateResourceConfiguration(this);
    }

    /**
     * Locale won't just change itself.
     *
     * @param context the context
     */
    public void updateResourceConfiguration(ContextWrapper context) {
        Resources resources = context.getResources();
        String languageString = PreferenceUtils.getString(PreferenceKeys.language, "");

        // An empty stored value means no language has been chosen yet, so the configured start
        // language is used.
        if (TextUtils.isEmpty(languageString)) {
            languageString = MobilebankConfiguration.getInstance().getStartLanguage();
        }
        // The code is mapped through countryConfiguration, which must already exist; this is why
        // onCreate builds it first.
        Locale locale = countryConfiguration.getLocaleByLanguage(languageString).locale;
        Configuration resConfig = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        resConfig.locale = locale;
        // The shared Configuration object is changed in place and pushed back, so later getString
        // calls on these resources use the new locale.
        resources.updateConfiguration(resConfig, dm);
    }

    public void startLogoutTimer() {
        if (logoutTimer != null) {
            logoutTimer.cancel();
        }

        SessionHandler sessionHandler = null;
        // A failure to load the handler is logged and treated like having no session, so no timer
        // is armed.
        try {
            sessionHandler = getSessionHandler();
        } catch (Exception e) {
            Log.e(TAG, "Error loading sessionHandler", e);
        }
        if (sessionHandler == null) {
            return;
        }

        long timeIdle = 0;
        if (sessionHandler != null) {
            timeIdle = sessionHandler.getTimeIdle();
        }
        long delay = sessionHandler.getSessionTimeoutInMillies();
        // The delay is the time left before the timeout. For example, a 300000 ms timeout with
        // 120000 ms idle gives 180000 ms. If idle time already exceeds the timeout, the full
        // timeout is used unchanged.
        if (timeIdle <= delay) {
            delay = delay - timeIdle;
        }

        // A fresh Timer is created each time because a cancelled java.util.Timer cannot schedule
        // new tasks.
        logoutTimer = new Timer(MobilebankApplication.class.getName());
        logoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer thread; posting hands the check to the
                // main-thread handler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkLogoutAndRestart();
                    }
                });
            }
        }, delay);
    }

    public static AppConfigurationModel getAppConfiguration() {
        return getSessionHandler().getAppConfiguration();
    }

    /**
     * From here on, each getter and setter wraps one session attribute. The value type T is chosen
     * by the caller.
     */
    public <T extends Serializable> T getOperationalStatusWidgetConfiguration() {
        return getSessionHandler().getAttribute(SessionKey.OPERATIONAL_STATUS_WIDGET_CONFIGURATION);
    }

    public <T extends Serializable> void setOperationalStatusWidgetConfiguration(T configuration) {
        getSessionHandler().setAttribute(SessionKey.OPERATIONAL_STATUS_WIDGET_CONFIGURATION, configuration);
    }

    public <T extends Serializable> T getChallenge() {
        return getSessionHandler().getAttribute(SessionKey.CHALLENGE);
    }

    public <T extends Serializable> void setChallenge(T challenge) {
        getSessionHandler().setAttribute(SessionKey.CHALLENGE, challenge);
    }

    public <T extends Serializable> T getAgreementConfiguration() {
        return getSessionHandler().getAttribute(SessionKey.AGREEMENT_CONFIGURATION);
    }

    public <T extends Serializable> void setAgreementConfiguration(T configuration) {
        getSessionHandler().setAttribute(SessionKey.AGREEMENT_CONFIGURATION, configuration);
    }

    public <T extends Serializable> T getAgreements() {
        return getSessionHandler().getAttribute(SessionKey.AGREEMENTS);
    }

    public <T extends Serializable> void setAgreements(T agreements) {
        getSessionHandler().setAttribute(SessionKey.AGREEMENTS, agreements);
    }

    public <T extends Serializable> void setPreferredAgreement(T agreement, final String agreementEntityKey) {
        // The session attribute is always set. The entity key goes to preferences only when a
        // username is remembered, and a null agreement writes a null key, which
        // SharedPreferences.Editor.putString treats as removal.
        getSessionHandler().setAttribute(SessionKey.PREFERRED_AGREEMENT, agreement);
        final String entityKey = agreement == null ? null : agreementEntityKey;

        String preferencedUsername = PreferenceUtils.getMobilbankPreferences().getString(PreferenceKeys.username.name(), null);
        if(preferencedUsername != null){
            PreferenceUtils.editPreferences(new PreferenceEditor() {
                @Override
                public void edit(Editor editor) {
                    editor.putString(PreferenceKeys.agreementEntityKey.name(), entityKey);
                }
            });
        }
    }

    public <T extends Serializable> T getCurrentUsername() {
        return getSessionHandler().getAttribute(SessionKey.CURRENT_USERNAME);
    }
    
    public <T extends Serializable> void setCurrentUsername(T username) {
        getSessionHandler().setAttribute(SessionKey.CURRENT_USERNAME, username);
    }

    public <T extends Serializable> T getCurrentCustomername() {
        return getSessionHandler().getAttribute(SessionKey.CURRENT_CUSTOMERNAME);
    }

    public <T extends Serializable> void setCurrentCustomername(T customername) {
        getSessionHandler().setAttribute(SessionKey.CURRENT_CUSTOMERNAME, customername);
    }

    public <T extends Serializable> T getCurrentLoginMethod() {
        return getSessionHandler().getAttribute(SessionKey.LOGIN_METHOD);
    }

    public <T extends Serializable> void setCurrentLoginMethod(T loginMethod) {
        getSessionHandler().setAttribute(SessionKey.LOGIN_METHOD, loginMethod);
    }

    public void logout() {
        // The handler is captured before it is invalidated so that logout listeners still receive
        // the old session. Its saved copy is then deleted before they are notified.
        final SessionHandler sessionHandler = getSessionHandler();
        invalidateSessionHandler();
        deleteSerializable(SESSSION_HANDLER_FILENAME);
        GenericListener.notify(new Visitor<OnLogoutListener>() {

            @Override
            public void visit(OnLogoutListener listener) {
                listener.loggedOut(sessionHandler);
            }
        }, OnLogoutListener.class);
    }

    public static boolean isLoggedIn() {
        // Any failure while getting the handler or asking it is reported as logged out.
        try {
            return getSessionHandler().isLoggedIn();
        } catch (Exception e) {
            Log.e(TAG, "should never happen", e);
            return false;
        }
    }


    /**
     * Times out only when logged in and idle strictly longer than the timeout: idle 300001 ms
     * against 300000 ms times out, and idle equal to the timeout does not. If reading either value
     * throws, the comparison becomes 0 > 0 or idle 0 against the timeout, so the result is false.
     */
    public boolean isSessionTimedOut() {
        SessionHandler sessionHandler = getSessionHandler();
        long timeIdle = 0;
        int sessionTimeout = 0;
        try {
            timeIdle = sessionHandler.getTimeIdle();
            sessionTimeout = sessionHandler.getSessionTimeoutInMillies();
        } catch (Exception e) {
            timeIdle = 0;
            Log.w(TAG, "SessionHander is null", e);
        }

        return isLoggedIn() && timeIdle > sessionTimeout;
    }


    /**
     * Called from the timer on the main thread. In the foreground it logs out, shows the timeout
     * toast, relaunches and rearms. In the background it leaves the session in place, stops the
     * timer and tells open screens to close. Without a timeout it reschedules for the remaining
     * time. Returns whether a timeout was seen.
     */
    public boolean checkLogoutAndRestart() {
        boolean timeout = isSessionTimedOut();
        if (timeout) {
            if (isInBackground() == false) {
                logout();
                restartWithToast();
                startLogoutTimer();
            } else {
                // Do not save session or logout if in background
                Log.d(TAG, "user logged out in background");
                if (logoutTimer != null) {
                    logoutTimer.cancel();
                    logoutTimer = null;
                }

                sendBroadcast(new Intent(BROADCAST_ACTION_CLOSE));
            }
        } else {
            startLogoutTimer();
        }
        return timeout;
    }

    public void logoutAndRestart() {
        logout();
        restart();
    }

    void restart() {
        // Open screens are told to close before the launcher activity is started again.
        sendBroadcast(new Intent(BROADCAST_ACTION_CLOSE));
        startActivity(getLauncherIntent());
    }

    private void restartWithToast() {
        Toast.makeText(this, getResources().getString(R.string.app_sessionTimeout_title),
                Toast.LENGTH_LONG).show();
        restart();
    }

    public Intent getLauncherIntent() {
        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // CLEAR_TOP removes activities above the launcher one if it is already in the task.
        // NEW_TASK is required because startActivity is called on the application context rather
        // than an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    public interface OnLanguageChangedListener {
        void onLanguageChanged(Language language);
    }

    /**
     * Copies an Object[] into a new array whose runtime component type is cls, and returns null
     * for null. For example, an Object[] holding two Strings with String.class gives a String[2].
     * A non-array argument fails the cast, and an element that is not a cls fails with
     * ArrayStoreException.
     */
    public static <T> T[] getArray(Object o, Class<T> cls) {
        if (o == null) {
            return null;
        }
        Object[] a = (Object[]) o;
        Object[] r = (Object[]) Array.newInstance(cls, a.length);
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i];
        }
        return (T[]) r;
    }

    public void setInBackground(boolean bool) {
        // The field is written outside the lock. Returning to the foreground wakes every thread
        // waiting on this object's monitor.
        inBackground = bool;
        synchronized (this) {
            if (!bool) {
                Log.i(TAG, "Notifying background threads to continue");
                notifyAll();
            }
        }
    }

    public boolean isInBackground() {
        return inBackground;
    }


    /**
     * Relies on the static instance, so onCreate must have run. MODE_PRIVATE replaces any existing
     * file of that name, and errors are only logged, so callers cannot tell whether the write
     * succeeded.
     */
    @SuppressWarnings("resource")
    public static void saveSerializable(Serializable obj, String filename) {

        OutputStream out = null;

        try {

            // Open file
            out = applicationContext.openFileOutput(filename, MODE_PRIVATE);

            // Write object with ObjectOutputStream
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);

            // Write object out to disk
            objectOutputStream.writeObject(obj);
        } catch (Exception e) {
            Log.w(TAG, String.format("Unable to write object: %s. Filename: %s", obj.getClass().getName(), filename), e);
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                Log.e(TAG, "Unable to close output", e);
            }
        }
    }

    /**
     * Returns false when the file was not there or could not be removed.
     */
    public static boolean deleteSerializable(String filename) {
        return applicationContext.deleteFile(filename);
    }

    @SuppressWarnings("resource")
    public <T> T loadSerializable(String filename) {

        InputStream input = null;

        try {

            // Open file
            input = openFileInput(filename);

            // Read object using ObjectInputStream
            ObjectInputStream objectInputStream = new ObjectInputStream(input);

            // Read an object
            Object obj = objectInputStream.readObject();

            return (T) obj;
        } catch (FileNotFoundException e) {
            Log.i(TAG, String.format("File '%s' does not exist", filename));
        } catch (Exception e) {
            Log.w(TAG, "Unable to read serialized object. Filename: " + filename, e);
        } finally {
            try {
                if (input != null) input.close();
            } catch (IOException e) {
                Log.e(TAG, "Unable to close input", e);
            }

        }

        return null;
    }

    public static void registerOnUserRefreshListener(final OnUserRequestRefresh onRefresh) {
        GenericListener.registerListener(onRefresh, OnUserRequestRefresh.class);
    }

    public static void registerOnLanguageChangedListener(final OnLanguageChangedListener onLanguageChanged) {
        GenericListener.registerListener(onLanguageChanged, OnLanguageChangedListener.class);
    }

    public static void unregisterOnLanguageChangedListener(final OnLanguageChangedListener onLanguageChanged) {
        GenericListener.unregisterListener(onLanguageChanged, OnLanguageChangedListener.class);
    }

    /**
     * Notifies the OnUserRequestRefresh listeners registered through
     * registerOnUserRefreshListener.
     */
    public static void userRequestedRefresh() {
        GenericListener.notify(new Visitor<OnUserRequestRefresh>() {

            @Override
            public void visit(OnUserRequestRefresh listener) {
                listener.refreshed();
            }
        }, OnUserRequestRefresh.class);
    }

    /**
     * Null until onCreate has run.
     */
    public static MobilebankApplication getMobilbankApplication() {
        return applicationContext;
    }

    /**
     * These static variants take any SessionKey and go through the same session handler as the
     * typed accessors.
     */
    public static <T extends Serializable> T removeSessionAttribute(SessionKey key) {
        return getSessionHandler().removeAttribute(key);
    }

    public static <T extends Serializable> T getSessionAttribute(SessionKey key) {
        return getSessionHandler().getAttribute(key);
    }

    public static <T extends Serializable> void setAttribute(SessionKey key, T attribute) {
        getSessionHandler().setAttribute(key, attribute);
    }

    /**
     * Indexed by the Calendar constants, which run from SUNDAY = 1 to SATURDAY = 7. The array
     * therefore has 8 slots, index 0 stays null, and result[Calendar.MONDAY] holds the Monday
     * label. Returns null before onCreate.
     */
    public static String[] getWeekDays() {
        if (applicationContext == null) {
            return null;
        }
        Resources res = applicationContext.getResources();
        String[] daysOfWeekStrings = new String[8];
        daysOfWeekStrings[Calendar.SUNDAY] = res.getString(R.string.app_weekday_sunday_label);
        daysOfWeekStrings[Calendar.MONDAY] = res.getString(R.string.app_weekday_monday_label);
        daysOfWeekStrings[Calendar.TUESDAY] = res.getString(R.string.app_weekday_tuesday_label);
        daysOfWeekStrings[Calendar.WEDNESDAY] = res.getString(R.string.app_weekday_wednesday_label);
        daysOfWeekStrings[Calendar.THURSDAY] = res.getString(R.string.app_weekday_thursday_label);
        daysOfWeekStrings[Calendar.FRIDAY] = res.getString(R.string.app_weekday_friday_label);
        daysOfWeekStrings[Calendar.SATURDAY] = res.getString(R.string.app_weekday_saturday_label);
        return daysOfWeekStrings;
    }

    /**
     * Joins six fields with "|", so fields a to f give "a|b|c|d|e|f", then Base64-encodes the
     * UTF-8 bytes without line breaks. From API 28 (P) onward, the second field is the per-install
     * UUID from getAppUUID instead of Build.SERIAL.
     */
    public static String getDeviceId_2() {
        String uniqueDeviceId = Secure.getString(applicationContext.getContentResolver(), Secure.ANDROID_ID);
        String serialDeviceId = Build.SERIAL;
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String buildDevice = Build.DEVICE;
        String name = MobilebankConfiguration.getInstance().getName();
        String deviceInfo;
        if (VERSION.SDK_INT < Build.VERSION_CODES.P) {
            deviceInfo = uniqueDeviceId + "|" + serialDeviceId + "|" + model + "|" + manufacturer + "|" + buildDevice + "|" + name;
        } else {
            deviceInfo = uniqueDeviceId + "|" + getAppUUID() + "|" + model + "|" + manufacturer + "|" + buildDevice + "|" + name;
        }
        String encodedInfo;
        try {
            encodedInfo = Base64.encodeToString(deviceInfo.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            // UTF-8 is a charset every Java platform must support, so this wrapped exception is
            // not expected.
            throw new RuntimeException(e);
        }
        return encodedInfo;

    }

    public void openDeepLinkIfAvailable() {
        String deepLinkJsonString = PreferenceUtils.getString(PreferenceKeys.deepLink, null);
        // The stored JSON link is removed before the target screen opens, so each stored link is
        // acted on once. Each case builds its intent from the core configuration and sets NEW_TASK
        // because the start comes from the application context.
        if (!TextUtils.isEmpty(deepLinkJsonString)) {
            final DeepLink deepLink = DeepLink.getObjectFromJsonString(deepLinkJsonString);
            PreferenceUtils.editPreferences(new PreferenceEditor() {
                @Override
                public void edit(Editor pref) {
                    pref.remove(PreferenceKeys.deepLink.name());
                }
            });
            Intent intent = null;
            switch (deepLink.getDeepLinkActivity()) {
                case ACCOUNT_MOVEMENT:
                    intent = CoreConfigurationProvider.getCoreConfiguration().getAccountMovementIntent(applicationContext, deepLink.getAccountId());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case PSD2_USER_AUTHENTICATION:
                    intent = CoreConfigurationProvider.getCoreConfiguration().getPSD2AuthenticationIntent(applicationContext, deepLink.getSsn(), deepLink.getRedirectUrl());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case PSD2_SIGNING:
                    intent = CoreConfigurationProvider.getCoreConfiguration().getPSD2SigningIntent(applicationContext, deepLink.getPaymentId(), deepLink.getRedirectUrl());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
            }
        }

    }

    /**
     * Created on first use and saved under appUUID, so later calls return the same value.
     */
    private static String getAppUUID() {
        String uuid = PreferenceUtils.getString(PreferenceKeys.appUUID, null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            final String randomUUID = uuid;
            PreferenceUtils.editPreferences(new PreferenceEditor() {
                @Override
                public void edit(Editor pref) {
                    pref.putString(PreferenceKeys.appUUID.name(), randomUUID);
                }
            });
        }
        return uuid;
    }
}
