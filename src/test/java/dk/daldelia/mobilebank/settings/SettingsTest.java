/*
 * Switches the bank through the stored app-id override and restarts, then walks the settings
 * screen. Each change is checked both on screen and where it is stored: the fingerprint flag, the
 * server's list of biometric devices and the language preference.
 */
package dk.daldelia.mobilebank.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import host.BankAppTest;

/**
 * The settings: the customer's and agreement's numbers (Faroese banks show them), fingerprint login
 * on and off, the language.
 */
public class SettingsTest extends BankAppTest {

    @Test
    public void showsTheNumbersTurnsFingerprintLoginOnAndOffAndChangesLanguage() {
        // a Faroese bank (the environment switch's bank id)
        PreferenceUtils.editPreferences(editor -> editor.putString(PreferenceUtils.PreferenceKeys.appIdOverwrite.name(), "6460"));
        // The override is written first; only the restart makes the app start as that bank.
        phone.restart();
        logIn("11223344", "1234");
        phone.tap("Later");
        phone.menu("Settings");
        assertNotNull(phone.find("100101"));
        assertNotNull(phone.find("4000101"));

        phone.tap("Log in with fingerprint");
        // An accepted finger turns the login on and registers this phone with the server as one
        // biometric device.
        phone.finger(true);
        assertTrue(FingerprintKeystoreManager.isFingerprintEnabled());
        assertEquals(1, server.data.withArray("biometricDevices").size());
        assertNotNull(phone.find("On"));
        // The second tap turns it off again without any finger.
        phone.tap("Log in with fingerprint");
        assertFalse(FingerprintKeystoreManager.isFingerprintEnabled());

        phone.tap("Language");
        phone.tap("English");
        // The choice is stored as the code "en".
        assertEquals("en", PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.language, null));
        phone.menu("Settings");
        assertNotNull(phone.find("English"));
    }
}
