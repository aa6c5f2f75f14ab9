package dk.daldelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import bankserver.BankServer;
import dk.daldelia.android.login.login.LoginActivity;
import host.BankAppTest;

/**
 * Signing a transfer to another person's account (the stand-in answers 207 SIGNING_NEEDED): with
 * the PIN and the one-time code from the SMS, with a fingerprint and its PIN fallback, a wrong
 * code and the PIN lockout.
 */
public class SigningTest extends BankAppTest {
    private static final String BUDGET = "9090.1234567";

    @Test
    public void aTransferToAnotherPersonIsSignedWithThePinAndTheCodeFromTheSms() {
        logIn("11223344", "1234");
        phone.tap("No thanks");
        long balance = balance();
        transferToTheLandlord("100");
        assertNotNull(phone.find("Approve with PIN and code"));
        assertEquals(balance, balance());

        signWithPin("1234");

        assertEquals("The transfer of 100,00 DKK to 1551 0003456789 has been made", ShadowToast.getTextOfLatestToast());
        assertEquals(balance - 10000, balance());
        assertNull(phone.find("Approve with PIN and code"));
    }

    @Test
    public void aWrongCodeShowsTheBanksMessageAndAPinLockoutLogsOut() {
        logIn("11223344", "1234");
        phone.tap("No thanks");
        long balance = balance();
        transferToTheLandlord("100");
        press("1234");
        press(BankServer.lastOneTimeCode().equals("111111") ? "222222" : "111111");
        phone.tap("primary");
        assertEquals("The PIN or the code is wrong", text("android:message"));
        phone.tap("android:button1");
        assertEquals(balance, balance());

        // after two wrong PINs earlier, a third one locks the PIN: the app logs out and starts again
        ((ObjectNode) server.find("customers", "userId", "11223344")).put("pinFailures", 2);
        phone.menu("action_pay");
        press("9999");
        press("111111");
        phone.tap("primary");
        assertTrue(phoneOutput().contains("[toast] Your PIN is locked. You will be logged out."));
        assertTrue(phone.activity() instanceof LoginActivity);
        assertFalse(MobilebankApplication.isLoggedIn());
        assertTrue(server.data.at("/customers/0/pinLocked").asBoolean());
        assertEquals(balance, balance());
    }

    @Test
    public void clearingThePinAndTheCodeWithALongPressOnDeleteTurnsOkOff() {
        logIn("11223344", "1234");
        phone.tap("No thanks");
        transferToTheLandlord("100");
        press("1234");
        press(BankServer.lastOneTimeCode());
        assertTrue(phone.find("primary").isEnabled());

        phone.longTap("secondary");
        assertFalse(phone.find("primary").isEnabled());
    }

    @Test
    public void withFingerprintLoginOnATransferIsSignedWithAFingerOrThePin() {
        logIn("11223344", "1234");
        phone.tap("Turn on");
        phone.finger(true);
        phone.back();
        long balance = balance();

        transferToTheLandlord("300");
        assertEquals("Transfer 300,00 DKK to 1551 0003456789", text("signingDetails"));
        phone.finger(false);
        assertEquals(balance, balance());
        phone.finger(true);
        assertEquals("The transfer of 300,00 DKK to 1551 0003456789 has been made", ShadowToast.getTextOfLatestToast());
        assertEquals(balance - 30000, balance());

        // "use PIN" goes on with the one-time code
        phone.back();
        transferToTheLandlord("400");
        phone.tap("Use PIN instead");
        assertNull(phone.find("signingDetails"));
        signWithPin("1234");
        assertEquals("The transfer of 400,00 DKK to 1551 0003456789 has been made", ShadowToast.getTextOfLatestToast());
        assertEquals(balance - 70000, balance());

        // a fingerprint sheet made again by the system has no one to sign for: it closes
        phone.back();
        transferToTheLandlord("500");
        phone.recreate();
        assertNull(phone.find("signingDetails"));
    }

    /** From the dashboard: a transfer from Budget to the creditor Landlord, whose account is in another bank. */
    private void transferToTheLandlord(String kroner) {
        phone.tap("Payments");
        phone.tap("Transfer");
        phone.tap("transfer_amount");
        press(kroner + "00");
        phone.tap("primary");
        phone.tap("transfer_receiver_accountid");
        phone.tap("Landlord (Rent)");
        phone.menu("action_pay");
        phone.tap("Standard transfer");
        phone.tap("clearing_question_ok_button");
    }

    private long balance() {
        return server.find("accounts", "id", BUDGET).path("balance").asLong();
    }

    private String text(String what) {
        return ((TextView) phone.find(what)).getText().toString();
    }
}
