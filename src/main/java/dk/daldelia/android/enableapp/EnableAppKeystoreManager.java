/*
 * Records which users have enabled the app by pairing a set of usernames kept in preferences with
 * a keystore entry whose alias is the username. The alias is read from the username preference,
 * with the session's current username passed as the second argument. isAppEnabled needs both the
 * preference entry and the keystore alias. enableApp writes only the preference, so a key must
 * also be created with createKeyPair before the app counts as enabled. disableApp removes both.
 */
package dk.daldelia.android.enableapp;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.SessionKey;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashSet;
import java.util.Set;

/**
 * Manager class for handling enable app keys in Android keystore. 
 * The keys are stored per user, so it can be used on devices with multiple users. 
 * 
 *
 */
public class EnableAppKeystoreManager {

    /**
     * Each manager has its own handler, and the handler loads the keystore in its constructor.
     */
    private final KeystoreHandler mKeystoreHandler = new KeystoreHandler();
    /**
     * Fixed at construction, so the instance methods keep this alias even if the stored username
     * changes later; the static methods read it again on each call.
     */
    private String mKeystoreAlias;

    public EnableAppKeystoreManager() {
        mKeystoreAlias = getAlias();
    }
    
    /**
     * Both checks must pass. A listed user whose keystore entry is gone, or a key without a
     * preference entry, counts as not enabled.
     */
    public static boolean isAppEnabled(){
        String alias = getAlias();
        return isUserRegisteredInPreferences(alias) &&
               new KeystoreHandler().aliasExist(alias);    
    }
    
    /**
     * Rewrites the user set without the current alias and then deletes that alias from the
     * keystore; the alias is read again for the delete.
     */
    public static void disableApp(){
        String alias = getAlias();
        Set<String> users = EnableAppKeystoreManager.getEnableAppUsers();
        Set<String> newUserlist = new HashSet<String>();
        for(String u: users){
            // A user equal to the alias is dropped; all other entries are copied unchanged.
            if(!u.equals(alias)){
                newUserlist.add(u);
            }
        }
        PreferenceUtils.putStringSet(PreferenceUtils.PreferenceKeys.enableAppUsers.name(), newUserlist);
        new KeystoreHandler().deleteKeyStoreEntry(getAlias());
    }
    
    public String getPublicKeyAsString() {
        return mKeystoreHandler.getPublicKeyAsString(mKeystoreAlias);
    }

    public PublicKey getPublicKey() {
        return mKeystoreHandler.getPublicKey(mKeystoreAlias);
    }
    
    public PrivateKey getPrivateKey() {
        return mKeystoreHandler.getPrivateKey(mKeystoreAlias);
    }
    
    /**
     * @return false when the key pair could not be created
     */
    public boolean createKeyPair() {
        // Override is true, so any existing key under the alias is deleted and a new pair is
        // generated.
        return mKeystoreHandler.createNewECKeyPair(mKeystoreAlias, true);
    }
    
    /**
     * Copies the stored set into a new HashSet before adding and saves the copy, so the returned
     * set is never changed. Enabling twice leaves the set unchanged.
     */
    public void enableApp(){
        String alias = getAlias();
        Set<String> users = EnableAppKeystoreManager.getEnableAppUsers();
        Set<String> newUserlist = new HashSet<String>(); 
        for(String u: users){
            newUserlist.add(u);
        }
        if(!newUserlist.contains(alias)){
            newUserlist.add(alias);
        }
        PreferenceUtils.putStringSet(PreferenceUtils.PreferenceKeys.enableAppUsers.name(), newUserlist);
    }
    
    private static boolean isUserRegisteredInPreferences(String alias){
        return EnableAppKeystoreManager.getEnableAppUsers().contains(alias);
    }
    
    private static String getAlias(){
        return PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username ,
                (String) MobilebankApplication.getSessionAttribute(SessionKey.CURRENT_USERNAME));
    }
    
    /**
     * @return a set of usernames associated with the preference key "enableAppUsers"
     */
    private static Set<String> getEnableAppUsers(){
        return PreferenceUtils.getStringSet(PreferenceUtils.PreferenceKeys.enableAppUsers.name());
    }
}
