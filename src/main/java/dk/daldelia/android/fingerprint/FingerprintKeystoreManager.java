package dk.daldelia.android.fingerprint;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.R;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.fingerprint.FingerprintPayload;
import dk.daldelia.android.model.login.LoginMethod;
import dk.daldelia.android.model.login.LoginType;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * Drives fingerprint enabling (encrypt mode) and login (decrypt mode) against a keystore key pair.
 * The encrypted payload kept in preferences is what marks fingerprint login as enabled.
 */
@SuppressWarnings({"WeakerAccess", "ConstantConditions"})
public class FingerprintKeystoreManager {

    private final FingerprintAuthentication mListener;
    private FingerprintManager.CryptoObject mCryptoObject;
    private final KeystoreHandler mKeystoreHandler;
    private final FingerprintHandler mFingerprintHandler;

    private static final String TAG = FingerprintKeystoreManager.class.getSimpleName();

    public FingerprintKeystoreManager(FingerprintAuthentication listener) {
        this.mListener = listener;
        mKeystoreHandler = new KeystoreHandler();
        mFingerprintHandler = new FingerprintHandler(new FingerprintHandler.FingerprintManagerHandlerListener() {
            @Override
            public void onAuthenticationFailed(String text) {
                mListener.onAuthenticationFailed(text);
            }

            @Override
            public void onAuthenticationError(int errMsgId, String text) {
                mListener.onAuthenticationError(errMsgId, text);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, String text) {
                mListener.onAuthenticationHelp(helpMsgId, text);
            }

            @Override
            public void onAuthenticationSucceeded(int cipherMode) {
                // Any mode other than ENCRYPT_MODE is treated as decryption, which is the mode
                // loginFingerprint uses.
                if (cipherMode == Cipher.ENCRYPT_MODE) {
                    mListener.onAuthenticationSucceededAwaitingEncryption();
                } else {
                    mListener.onAuthenticationSucceededAwaitingDecryption();
                }
            }
        });
    }

    // The order of these constants carries no meaning. getFingerprintStatus returns the first
    // check that fails, in its own order.
    public enum Status {
        OK,
        ANDROID_VERSION,
        HARDWARE,
        NO_LOCKSCREEN,
        NO_FINGERPRINTS,
        NO_PERMISSION,
        BANK_ID,
        LOGGED_IN_WITH_BIOMETRIC
    }

    /**
     * Method responsible for determin the current status of Fingerprint Capabilities of the users phone, and the given users preferences regarding fingerprint login.
     */
    public static Status getFingerprintStatus() {
        // Check android version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // FingerprintManager exists from API 23 (M), so nothing below may run on older
            // versions.
            return Status.ANDROID_VERSION;
        }
        // Ask services for Fingerprint and KeyGuard
        Context context = MobilebankApplication.getMobilbankApplication().getApplicationContext();
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        //NPE
        if (fingerprintManager == null || keyguardManager == null) {
            // Either service may be null on devices without the feature.
            return Status.HARDWARE;
        }

        // Check whether the device has a Fingerprint sensor
        else if (!fingerprintManager.isHardwareDetected()) {
            return Status.HARDWARE;
        }

        // Check whether lockscreen is secured
        else if (!keyguardManager.isKeyguardSecure()) {
            return Status.NO_LOCKSCREEN;
        }


        // Check whether a fingerprint is registered
        else if (!fingerprintManager.hasEnrolledFingerprints()) {
            return Status.NO_FINGERPRINTS;
        }

        // Check whether fingerprint permissions are set
        else if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            // This is checked only after the hardware checks, so a device without a sensor reports
            // HARDWARE rather than NO_PERMISSION.
            return Status.NO_PERMISSION;
        }

        // bankid fingerprint
        else if (AbstractService.getSessionHandler().getLoginType() != null && AbstractService.getSessionHandler().getLoginType().equals(LoginType.BANKID_NO) && !isFingerprintEnabled()) {
            // A session logged in with BANKID_NO is blocked only while no payload is stored. Once
            // fingerprint is enabled, this check passes.
            return Status.BANK_ID;
        }

        // check if logged in with biometric
        else if (MobilebankApplication.getMobilbankApplication().getCurrentLoginMethod() == LoginMethod.BIOMETRIC && !isFingerprintEnabled()) {
            // The same rule applies to a session logged in with BIOMETRIC.
            return Status.LOGGED_IN_WITH_BIOMETRIC;
        }

        return Status.OK;
    }

    /**
     * @return the error text for the given status, or an empty string when the status has none.
     */
    public static String getFingerprintStatusText(Status fingerprintStatus) {
        Context context = MobilebankApplication.getMobilbankApplication().getApplicationContext();
        switch (fingerprintStatus) {
            case ANDROID_VERSION:
                return context.getString(R.string.fingerprint_androidversion_error);
            case HARDWARE:
                return context.getString(R.string.fingerprint_hardware_error);
            case NO_LOCKSCREEN:
                return context.getString(R.string.fingerprint_lockscreen_error);
            case NO_FINGERPRINTS:
                return context.getString(R.string.fingerprint_nofingerprints_error);
            case NO_PERMISSION:
                return context.getString(R.string.fingerprint_nopermission_error);
            case BANK_ID:
                return context.getString(R.string.fingerprint_bankid_error);
            case LOGGED_IN_WITH_BIOMETRIC:
                return context.getString(R.string.fingerprint_loggedInWithBiometric_error);
            default:
                // OK, and any status without text, maps to an empty string.
                return "";
        }
    }


    /**
     * Whether the user should be asked to enable fingerprint login.
     *
     * @return boolean
     */
    public static boolean promptEnableFingerprint() {
        // The checks run left to right, so the stored prompt flag is read before the fingerprint
        // status is worked out.
        return !isUserPromptedForEnableFingerprintLoginOnFirstLaunch()
                && isPhoneFingerprintLoginCapable()
                && isFingerprintLoginEnabledByBank()
                && !isFingerprintEnabled();
    }

    private static boolean isPhoneFingerprintLoginCapable() {
        // Only ANDROID_VERSION and HARDWARE count as incapable. A missing lock screen, enrollment
        // or permission still allows the prompt.
        switch (getFingerprintStatus()) {
            case ANDROID_VERSION:
            case HARDWARE:
                return false;
            default:
                return true;
        }
    }

    private static boolean isFingerprintLoginEnabledByBank() {
        final AppConfigurationModel appConfiguration = AbstractService.getSessionHandler().getAppConfiguration();
        return (appConfiguration != null && appConfiguration.isEnableBiometricLogon());
    }

    /**
     * This method helps check if fingerprint is enabled or not by checking whether we have a stored payload or not
     *
     * @return boolean
     */
    public static boolean isFingerprintEnabled() {
        // Depends only on the stored payload, not on the fingerprintEnable flag. The two are kept
        // separately.
        return getFingerprintPayload() != null;
    }

    public static void disableFingerprintLogin() {
        // Removing the payload is what turns isFingerprintEnabled false. The fingerprintEnable
        // flag and the prompt flag are left untouched.
        setFingerprintPayload(null);
    }

    public static void setFlagUserPromptedForEnableFingerprintLoginOnFirstLaunch() {
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.putBoolean(PreferenceUtils.PreferenceKeys.userPromptedForEnableFingerprintLoginOnFirstLaunch.name(), true);
            }
        });
    }

    public static void removeFlagUserPromptedForEnableFingerprintLoginOnFirstLaunch() {
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.remove(PreferenceUtils.PreferenceKeys.userPromptedForEnableFingerprintLoginOnFirstLaunch.name());
            }
        });
    }

    public static boolean isUserPromptedForEnableFingerprintLoginOnFirstLaunch() {
        return PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.userPromptedForEnableFingerprintLoginOnFirstLaunch, false);
    }

    public static void setFlagEnableFingerprintLogin() {
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.putBoolean(PreferenceUtils.PreferenceKeys.fingerprintEnable.name(), true);
            }
        });
    }

    public static void removeFlagEnableFingerprintLogin() {
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.remove(PreferenceUtils.PreferenceKeys.fingerprintEnable.name());
            }
        });
    }

    public static boolean isFlagEnableFingerprintLogin() {
        return PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.fingerprintEnable, false);
    }

    public static void setFingerprintPayload(final String payload) {
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                // A null payload removes the key instead of storing null, so getFingerprintPayload
                // falls back to its null default.
                if (payload == null) {
                    editor.remove(PreferenceUtils.PreferenceKeys.fingerprintPayload.name());
                } else {
                    editor.putString(PreferenceUtils.PreferenceKeys.fingerprintPayload.name(), payload);
                }
            }
        });
    }

    private static String getFingerprintPayload() {
        return PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.fingerprintPayload, null);
    }


    /**
     * Encrypts the payload, serialized as JSON, with the keystore.
     */
    @SuppressWarnings("ConstantConditions")
    public String encryptPayload(FingerprintPayload payload) {
        if (mKeystoreHandler != null) {
            return mKeystoreHandler.encryptString(getPayloadAsJson(payload));
        }
        return null;
    }

    public FingerprintPayload decryptPayload() {
        if ((mKeystoreHandler != null)) {
            // Returns null when nothing is stored, when decryption gives null, or when the JSON
            // cannot be read.
            if (getFingerprintPayload() != null) {
                String decryptedString = mKeystoreHandler.decryptString(getFingerprintPayload());
                if (decryptedString != null) {
                    return getPayloadFromJson(decryptedString);
                }
            }
        }
        return null;
    }

    /**
     * Method responsible for the process of logging in with Fingerprint.
     */
    public void loginFingerprint() {
        // Check capability and user preferences. Process can not continue, if one of these check has returned false.
        Status status = getFingerprintStatus();
        if (status != Status.OK) {
            mListener.onFingerprintCapabilityCheckFailed(getFingerprintStatusText(status));
            return;
        }

        // if not enabled do nothing
        if (!isFingerprintEnabled()) {
            // When fingerprint login is not enabled this returns without calling the listener, so
            // the caller gets no callback.
            Log.d(TAG + "loginFingerprint", "Fingerprint login is not enabled");
            return;
        }

        // In decrypt mode the stored payload is decrypted after the fingerprint is accepted.
        initiateFingerprint(Cipher.DECRYPT_MODE);
    }


    /**
     * Method responsible for the enabling process of LoginWithFingerprint.
     */
    public void enableFingerprint() {
        Status status = getFingerprintStatus();
        // Check capability and user preferences. Process can not continue, if one of these check has returned false.
        if (status != Status.OK) {
            mListener.onFingerprintCapabilityCheckFailed(getFingerprintStatusText(status));
            return;
        }

        // Unlike login, there is no check for an existing payload, so enabling again also goes
        // through encrypt mode.
        initiateFingerprint(Cipher.ENCRYPT_MODE);
    }

    /**
     * Method responsible for returning the publickey as a string.
     */
    public String getPublicKeyAsString() {
        return mKeystoreHandler.getPublicKeyAsString();
    }

    public PublicKey getPublicKey() {
        return mKeystoreHandler.getPublicKey();
    }

    public PrivateKey getPrivateKey() {
        return mKeystoreHandler.getPrivateKey();
    }

    /**
     * Method responsible for canceling an active Fingerprint process.
     */
    public void doCancel() {
        // Make sure our fingerprint hardware will stop listening for touches immediately
        if (mFingerprintHandler != null) {
            // Stops the sensor listening for the current attempt only.
            mFingerprintHandler.cancel();
        }
    }

    /**
     * Method creating a new KeyPair, regardles of the existing KeyPair.
     */
    public void createKeyPairForSigning() {
        // Replaces the key pair even when one already exists.
        mKeystoreHandler.createNewECKeyPair(true);
    }

    /**
     * Method responsible for initiate the process either Fingerprint enabling or Fingerprint login,
     * which is based on the Cipher.Mode - encrypt/decrypt
     */
    private void initiateFingerprint(int mode) {
        // try to initiate the keystore, if it was successful, get a cryptobject and start a fingerprint login listener.
        if (mKeystoreHandler.initiateKeystore(mode)) {
            // The crypto object must be built from the cipher the keystore just set up, and before
            // startAuth, so that the accepted fingerprint unlocks that cipher.
            initCryptoObject();
            mFingerprintHandler.startAuth(mCryptoObject, mode);
        } else {
            // A keystore set-up failure is reported as a process failure, not as a capability
            // failure.
            mListener.onFingerprintProcessFailed(MobilebankApplication.getMobilbankApplication().getApplicationContext().getString(R.string.fingerprint_processfailed_error));
            Log.d(TAG + "initiateFingerprint", "Failed to initiateFingerprint fingerprint startAuth()");
        }
    }

    /**
     * Method responsible for initiate the CryptoObject from the keystore cipher.
     *
     * @return true if successful
     */
    private boolean initCryptoObject() {
        try {
            mCryptoObject = new FingerprintManager.CryptoObject(mKeystoreHandler.getCipher());
            return true;
        } catch (Exception e) {
            // The failure is logged and shows only in the return value.
            Log.d(TAG + " initCryptObject", e.toString());
            return false;
        }
    }

    private String getPayloadAsJson(FingerprintPayload payload) {
        try {
            return ObjectMapperUtils.getObjectMapper().writeValueAsString(payload);
        } catch (IOException e) {
            // Serialization errors are logged and yield null.
            Log.d(TAG + " getPayloadAsJson", e.toString());
        }
        return null;
    }

    private FingerprintPayload getPayloadFromJson(String jsonPayload) {
        try {
            return ObjectMapperUtils.getObjectMapper().readValue(jsonPayload, FingerprintPayload.class);
        } catch (IOException e) {
            Log.d(TAG + " getPayloadFromJson", e.toString());
        }
        return null;
    }
}
