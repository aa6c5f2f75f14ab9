/*
 * Follows the ways into the app, from a fresh launch through the login screen's menu, remembered
 * users, agreements, PIN changes, activation by SMS code and web sign-up. Tests drive screens
 * through the shared phone helper and check the session state kept by MobilebankApplication,
 * values stored via PreferenceUtils and the bank server's JSON data. Customer records are reached
 * by JSON pointer with zero-based indices, so /customers/2 is the third customer. logInRemembered
 * and agreementNumber are helpers shared by several tests; logIn comes from the base class.
 */
package dk.daldelia.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.configuration.ShakeAndBakeActivity;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.login.launch.WelcomeLaunchActivity;
import dk.daldelia.android.login.launch.WhatsNewLaunchActivity;
import dk.daldelia.android.login.login.AgreementsActivity;
import dk.daldelia.android.login.login.ChangePinActivity;
import dk.daldelia.android.login.login.EnableAppActivity;
import dk.daldelia.android.login.login.LoginActivity;
import dk.daldelia.android.login.signup.SignupActivityWeb;
import dk.daldelia.android.model.login.LoginMethod;
import bankserver.BankServer;
import host.BankAppTest;

/**
 * The ways into the app: the first path from the launcher, the launch pages, the login screen's
 * menu, the remembered user's PIN pad and fingerprint, agreements, PIN changes.
 */
public class LoginTest extends BankAppTest {
    @Test
    public void logsInFromTheLauncherToTheDashboardWithItsTabs() {
        // A fresh install opens on the welcome launch screen, not the login.
        assertTrue(phone.activity() instanceof WelcomeLaunchActivity);

        logIn("11223344", "1234");

        assertTrue(phone.activity() instanceof DashboardActivity);
        for (String tab : new String[] {"Investment", "Payments", "Day to day", "Contact"}) {
            assertNotNull(tab, phone.find(tab));
        }
        assertNotNull(phone.find("Accounts"));
        // A successful login sets the app-wide session and remembers the user ID that was typed.
        assertTrue(MobilebankApplication.isLoggedIn());
        assertEquals("11223344", MobilebankApplication.getMobilbankApplication().getCurrentUsername());
    }

    @Test
    public void aWrongPinShowsTheBanksMessage() {
        logIn("11223344", "9999");

        assertTrue(phone.activity() instanceof LoginActivity);
        // A rejected PIN keeps the login screen and shows the bank's own message in a dialog, with
        // no session started.
        assertEquals("Wrong user ID or PIN", text("android:message"));
        assertFalse(MobilebankApplication.isLoggedIn());
    }

    @Test
    public void showsTheWelcomePagesOnceAndWhatsNewAfterAnUpdate() {
        // The first launch shows three welcome pages.
        assertEquals(3, ((ViewPager) phone.find("firstlaunchPager")).getAdapter().getCount());
        assertNotNull(phone.find("Welcome to your mobile bank"));
        logIn("11223344", "1234");

        // the next start goes straight to the login
        phone.restart();
        assertTrue(phone.activity() instanceof LoginActivity);

        // an update: the news shown were an older version's
        PreferenceUtils.editPreferences(editor -> editor.putString(PreferenceUtils.PreferenceKeys.newsShownInVersion.name(), "0.9"));
        phone.restart();
        assertTrue(phone.activity() instanceof WhatsNewLaunchActivity);
        assertNotNull(phone.find("Choose which widgets the dashboard shows, and in what order."));
        phone.tap("firstlaunch_login_button");
        assertTrue(phone.activity() instanceof LoginActivity);
        // Once the news has been passed, later starts go to the login again.
        phone.restart();
        assertTrue(phone.activity() instanceof LoginActivity);
    }

    @Test
    public void theLoginMenuChangesUserSignsUpAndSwitchesEnvironment() {
        logInRemembered();
        phone.menu("Log out");
        phone.tap("OK");
        // After logging out, the remembered user's name heads the login screen.
        assertEquals("Jens Hansen", text("login_text_header"));

        phone.menu("Change user");
        phone.tap("OK");
        // Changing user forgets the stored user ID and brings back the field to type one.
        assertNull(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, null));
        assertTrue(phone.find("username").isShown());

        phone.menu("Sign up");
        assertTrue(phone.activity() instanceof SignupActivityWeb);
        phone.back();

        // the environment switch has no visible way in on this build: started as its menu item would
        phone.activity().startActivity(ShakeAndBakeActivity.getLauncherIntent(phone.activity()));
        phone.settle();
        // A long tap on the primary button opens the environment chooser; back closes it without
        // choosing.
        phone.longTap("primary");
        assertEquals("ENVIRONMENT", text("android:alertTitle"));
        phone.back();
        phone.type("shakeAndBake_hreg", "6460");
        phone.tap("button_done");
        // The typed value is kept as the app id override preference.
        assertEquals("6460", PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.appIdOverwrite, null));
    }

    @Test
    public void aRememberedUserLogsInOnThePinPadOrWithAFingerprint() {
        logInRemembered();
        phone.menu("Settings");
        phone.tap("Log in with fingerprint");
        // Turning fingerprint login on in settings, with a recognised finger, before logging out.
        phone.finger(true);
        phone.back();
        phone.menu("Log out");
        phone.tap("OK");

        // an unknown finger: the PIN pad takes over
        phone.finger(false);
        assertTrue(phone.activity() instanceof LoginActivity);
        press("1234");
        assertTrue(phone.activity() instanceof DashboardActivity);
        // The session records how the user logged in: PIN here, biometric below.
        assertEquals(LoginMethod.PIN, MobilebankApplication.getMobilbankApplication().getCurrentLoginMethod());
        phone.menu("Log out");
        phone.tap("OK");

        phone.finger(true);
        assertTrue(phone.activity() instanceof DashboardActivity);
        assertEquals(LoginMethod.BIOMETRIC, MobilebankApplication.getMobilbankApplication().getCurrentLoginMethod());
    }

    @Test
    public void choosesTheAgreementAtLoginAndFromTheDashboard() {
        // This customer has several agreements, so login stops at the agreement picker.
        logIn("55667788", "2468");
        assertTrue(phone.activity() instanceof AgreementsActivity);
        phone.tap("Karen Nielsen");
        assertTrue(phone.activity() instanceof DashboardActivity);
        // The chosen agreement becomes the preferred one in the login configuration.
        assertEquals("4000201", agreementNumber());

        phone.tap("Later");
        phone.menu("Agreements");
        assertTrue(phone.activity() instanceof AgreementsActivity);
        // the company's agreement needs the app activated on this phone
        phone.tap("Nielsen Consulting ApS");
        assertTrue(phone.activity() instanceof EnableAppActivity);
    }

    @Test
    public void closingTheAgreementPickerDuringActivationKeepsTheActivationOpen() {
        logIn("55667788", "2468");
        phone.tap("Karen Nielsen");
        phone.tap("Later");
        phone.menu("Agreements");
        phone.tap("Nielsen Consulting ApS");
        phone.tap("proceedButton");
        phone.tap("selectAgreement");
        assertTrue(phone.activity() instanceof AgreementsActivity);
        phone.back();
        // Backing out of the picker returns to the activation instead of ending it.
        assertTrue(phone.activity() instanceof EnableAppActivity);

        // an agreement that needs no activation ends the activation with it
        phone.tap("selectAgreement");
        phone.tap("Karen Nielsen");
        assertTrue(phone.activity() instanceof DashboardActivity);
        assertEquals("4000201", agreementNumber());
    }

    @Test
    public void changesThePinTheBankDemandsAndSetsANewOne() {
        // The server requires this customer to change the PIN, so login opens the change screen.
        logIn("99887766", "1357");
        assertTrue(phone.activity() instanceof ChangePinActivity);
        // The new PIN is entered twice, as PIN and confirmation, before the primary button saves
        // it.
        press("2580");
        // only the dots: the field's hint is no text for them to run into
        assertEquals("\u2022\u2022\u2022\u2022", text("pincodeWidget"));
        press("2580");
        phone.tap("primary");

        assertTrue(phone.activity() instanceof DashboardActivity);
        assertEquals("2580", server.data.at("/customers/2/pin").asText());
        // Saving the new PIN also clears the server's demand to change it.
        assertFalse(server.data.at("/customers/2/mustChangePin").asBoolean());

        // set a new PIN (the screen that a login without a PIN opens)
        phone.activity().startActivity(ChangePinActivity.getLaucherIntent(phone.activity(), null));
        phone.settle();
        press("1470");
        press("1470");
        phone.tap("primary");
        assertEquals("1470", server.data.at("/customers/2/pin").asText());
    }

    @Test
    public void activatesTheAppWithTheCodeFromTheSms() {
        logIn("55667788", "2468");
        phone.tap("Nielsen Consulting ApS");
        assertTrue(phone.activity() instanceof EnableAppActivity);
        phone.tap("proceedButton");
        // The phone number for the SMS; the server stores it with +45 in front, as checked below.
        press("21314151");
        phone.tap("primary");
        String code = BankServer.lastOneTimeCode();

        // Adds one modulo 10000 so the code is surely wrong but keeps four digits: 9999 becomes
        // 0000.
        press(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        assertTrue(phoneOutput().contains("[toast] Wrong code. Please try again."));
        press(code);

        assertTrue(phone.activity() instanceof DashboardActivity);
        assertEquals("4000202", agreementNumber());
        assertEquals("+4521314151", server.data.at("/enabledDevices/0/phoneNumber").asText());
    }

    @Test
    public void signsUpInTheWebPageAndLogsInAutomatically() {
        phone.tap("Sign up");
        assertTrue(phone.activity() instanceof SignupActivityWeb);
        phone.type("name", "Anna Berg");
        // A three-digit PIN makes the bank return the form with its message instead of an account.
        phone.type("pin", "112");
        phone.tap("Create my account");
        // a mistake: the form again, with the bank's message
        assertTrue(phone.screen().contains("Enter your name and a PIN of 4 digits"));
        phone.type("name", "Anna Berg");
        phone.type("pin", "1122");
        phone.tap("Create my account");

        assertTrue(phone.activity() instanceof DashboardActivity);
        assertTrue(MobilebankApplication.isLoggedIn());
        assertEquals("Anna Berg", MobilebankApplication.getMobilbankApplication().getCurrentCustomername());
        // The new customer is the fourth record on the server, holding the PIN chosen in the form.
        assertEquals("1122", server.data.at("/customers/3/pin").asText());
    }

    /**
     * Opens the login from the welcome screen, confirms its dialog, then logs in with remember me
     * ticked and dismisses the prompt that follows.
     */
    private void logInRemembered() {
        phone.tap("Log in");
        phone.tap("android:button1");
        phone.type("username", "11223344");
        phone.type("password", "1234");
        phone.tap("checkBoxRememberMe");
        phone.tap("loginButton");
        phone.tap("Later");
    }

    /**
     * The agreement number of the agreement the login configuration currently prefers.
     */
    private String agreementNumber() {
        return LoginConfigurationProvider.getLoginConfiguration()
            .getPreferredAgreement().getEntityKey().getAgreementNumber();
    }


    /**
     * Reads a view's text; a view that is not a TextView ends the test with a cast error.
     */
    private String text(String what) {
        return ((TextView) phone.find(what)).getText().toString();
    }
}
