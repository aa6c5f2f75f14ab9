package dk.daldelia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PreferenceUtils {
    /**
     * Enum with member values names which match keys used in the preferences.
     * This is done so that the preference keys are not simple strings.
     *
     */
    public enum PreferenceKeys {
        /**
         * Each constant's name() is its stored key, so renaming a constant loses the value already
         * saved under the old name. Constants declared with (false) get isWipeable false; all
         * others get true.
         */
        agreementEntityKey, currencyFavorites, currencyFromCountry, currencyToCountry, activationCode, username, language(false), customerName, bank, environment(false), eikaEngineEnvironment(false), eikaEngineFailover, appIdOverwrite(false), showHelp, bankMarketing, accountsAutomaticallySelected, useCreditorReference, lastLoginFailedCount, alreadyShownSnapCashInUse, loginMethod, mobileNumber, birthDay, userEnabledSpendingOverview, successLoginDone(false), bankId2, notificationDialogHash(false), hasShownSnapCashDialog(false), hasShownWelcome(false), newsShownInVersion(false), storedLaunchImages(false), hideWebexUserInfo, fingerprintCryptoIv, fingerprintPayload, fingerprintEnable, userPromptedForEnableFingerprintLoginOnFirstLaunch, enableAppUsers(false), enableAppStatus(false), deviceInformation(false), messageServiceToken(false), messageReceivedCount(false), appUUID(false), messageServiceSyncClientRequestId, synchronizedMessageServiceToken(false), accountListOrder(false), messageServiceFeatureIntroductionShown(false), deepLink, simpleMenuEnabled, lastPsd2PaymentIdCompleted, featureIntroductionShown(false), walletId, stableDeviceHardwareId;


        /**
         * Set once per constant by its constructor argument, and true when the argument is
         * omitted.
         */
        public final boolean isWipeable;

        private PreferenceKeys() {
            this(true);
        }

        private PreferenceKeys(boolean isWipeable) {
            this.isWipeable = isWipeable;
        }
    }

    private static final String MOBILBANK_PREFERENCES = "mobilbankPreferences";
    private static final String DELIMITER = ",";

    /**
     * This is the interface used as a callback when editing the preferences.
     *
     */
    public interface PreferenceEditor {
        void edit(SharedPreferences.Editor edit);
    }

    /**
     * Get the preferences with write functionality. This method must be called
     * using a callback which ensures that the edit is committed when the call is
     * finished.
     *
     * @param editor
     *            the interface which allows the caller to hook into the edit
     *            function.
     */
    public static synchronized void editPreferences (PreferenceEditor editor){
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor prefEditor = preferences.edit();
        editor.edit(prefEditor);
        // Every edit in the callback goes into one editor and is applied once. apply() updates the
        // in-memory preferences at once and writes to disk asynchronously. The method is
        // synchronized, so concurrent edit callbacks do not interleave.
        prefEditor.apply();
    }

    private static SharedPreferences getSharedPreferences (){
        Context context =MobilebankApplication.getMobilbankApplication();
        // All values live in one private preferences file named by MOBILBANK_PREFERENCES.
        return context.getSharedPreferences(MOBILBANK_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Method to put a set in the preferences Android native methods cannot
     * store sets
     *
     * @param key
     *            the key representing the entry we will write to
     * @param newValues
     *            the set that will be stored
     */
    public static void putStringSet (final String key, final Set<String> newValues){

        // Values are joined with ",". A value that itself contains a comma therefore comes back as
        // several entries. Order is not kept, and an empty set is stored as "".
        Object array[] = newValues.toArray();
        final String joinedValue = TextUtils.join(DELIMITER, array);

        editPreferences(new PreferenceEditor() {

            @Override
            public void edit (SharedPreferences.Editor edit){
                edit.putString(key, joinedValue);
            }
        });
    }

    /**
     * Method to get set from the preferences.
     * Android native methods cannot store sets
     *
     * @param key
     * @return a set object containing set values
     */
    public static Set<String> getStringSet (String key){
        // A missing key reads as "", and TextUtils.split returns an empty array for that, so the
        // result is an empty set rather than null.
        String delimitedValues = getMobilbankPreferences().getString(key, "");
        String values[] = TextUtils.split(delimitedValues, DELIMITER);
        Set<String> theSet = new HashSet<String>();
        theSet.addAll(Arrays.asList(values));
        return theSet;
    }

    /**
     * Fetches the string for the key from the shared preferences, defaulting to
     * the default if it is not found.
     *
     * @param key
     *            key of the setting
     * @param defaultValue
     *            default value to fetch if the entry does not exist
     * @return the value or the default value.
     */
    public static String getString (PreferenceKeys key, String defaultValue){
        return getMobilbankPreferences().getString(key.name(), defaultValue);
    }

    /**
     * Fetches the int for the key from the shared preferences, defaulting to the
     * default if it is not found
     *
     * @param key
     *            the key of the preference
     * @param defaultValue
     *            default value to fetch if the entry does not exist
     * @return the value or the default value.
     */
    public static int getInt (String key, int defaultValue) {
        return getMobilbankPreferences().getInt(key, defaultValue);
    }

    /**
     * Fetches the integer for the key from the shared preferences, defaulting to
     * the default if it is not found.
     *
     * @param key
     *            the key of the preference
     * @param defaultValue the value to use, if the key is not present.
     * @return the value or the default value.
     */
    public static int getInt (PreferenceKeys key, int defaultValue) {
        return getInt(key.name (), defaultValue);
    }

    public static boolean getBoolean (PreferenceKeys key, boolean defaultValue) {
        return getBoolean(key.name(),defaultValue);
    }

    public static boolean getBoolean (String key, boolean defaultValue) {
        return getMobilbankPreferences().getBoolean(key, defaultValue);
    }


    /**
     * Returns read-only preferences, i.e. the return value cannot be cast to an
     * editor.
     *
     * @return the preferences with read-only functionality
     */
    public static SharedPreferences getMobilbankPreferences(){
        // A new read-only wrapper is created on each call. It reads through to the same underlying
        // preferences.
        return new ProtectedSharedPreferences(getSharedPreferences());
    }

    /**
     * Wraps the shared preferences such that we can only read from it, not write.
     *
     * Returning the actual shared preferences will not secure the preferences since
     * it can be cast to an editor and written arbitrarily.
     *
     */
    private static class ProtectedSharedPreferences implements SharedPreferences {

        final SharedPreferences superPrefs;

        public ProtectedSharedPreferences (SharedPreferences superPrefs){
            this.superPrefs = superPrefs;
        }

        @Override
        public boolean contains (String key){
            return superPrefs.contains(key);
        }

        @Override
        public Editor edit (){
            // This wrapper hands out no editor. All writes must go through editPreferences.
            return null;
        }

        @Override
        public Map<String, ?> getAll (){
            return superPrefs.getAll();
        }

        @Override
        public boolean getBoolean (String key, boolean defValue){
            return superPrefs.getBoolean(key, defValue);
        }

        @Override
        public float getFloat (String key, float defValue){
            return superPrefs.getFloat(key, defValue);
        }

        @Override
        public int getInt (String key, int defValue){
            return superPrefs.getInt(key, defValue);
        }

        @Override
        public long getLong (String key, long defValue){
            return superPrefs.getLong(key, defValue);
        }

        @Override
        public String getString (String key, String defValue){
            return superPrefs.getString(key, defValue);
        }

        @Override
        public void registerOnSharedPreferenceChangeListener (OnSharedPreferenceChangeListener listener){
            superPrefs.registerOnSharedPreferenceChangeListener(listener);
        }

        @Override
        public void unregisterOnSharedPreferenceChangeListener (OnSharedPreferenceChangeListener listener){
            superPrefs.unregisterOnSharedPreferenceChangeListener(listener);
        }

        @Override
        public Set<String> getStringSet (String key, Set<String> defValues)
        {
            // Sets are stored as joined strings, so read them through PreferenceUtils.getStringSet
            // instead.
            return null;
        }
    }

}
