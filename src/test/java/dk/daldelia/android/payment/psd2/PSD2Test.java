/*
 * One test plays push messages through `phone.push` and then follows a PSD2 payment approval and a
 * login confirmation across the status screens. Between the steps it checks the stored statuses in
 * `server.data`, the Budget balance and whether the app is still logged in. The push payloads are
 * built as JSON strings, whose deepLink field names the event type and the payment id.
 */
package dk.daldelia.android.payment.psd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import bankserver.BankServer;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import host.BankAppTest;

/**
 * A third party's (PSD2) payment approvals and login, reached from push messages: an approval
 * cancelled, retried and closed; one signed after logging in from the notification, retried after a
 * wrong code; a login confirmed.
 */
public class PSD2Test extends BankAppTest {
    /**
     * The login-confirmation push payload: a notification on the authentication channel whose deep
     * link carries the PSD2_USER_AUTHENTICATION event.
     */
    private static final String LOGIN = "{\"type\":\"notification\",\"model\":{\"channel\":{\"id\":\"authentication\","
        + "\"name\":\"Approvals\"},\"title\":\"Confirm login\",\"body\":\"Budget Buddy asks to see your accounts.\","
        + "\"deepLink\":{\"eventType\":\"PSD2_USER_AUTHENTICATION\",\"ssn\":\"0101701234\",\"redirectUrl\":\"https://tpp.example/done\"}}}";

    /**
     * Builds a PSD2_SIGNING payment push for the given payment id; the id is placed inside the
     * JSON string as it is, so it must not hold quotes or backslashes.
     */
    private static String payment(String paymentId) {
        return "{\"type\":\"notification\",\"model\":{\"channel\":{\"id\":\"signing\",\"name\":\"Approvals\"},"
            + "\"title\":\"Approve payment\",\"body\":\"Webshop Checkout asks you to approve a payment.\","
            + "\"deepLink\":{\"eventType\":\"PSD2_SIGNING\",\"paymentId\":\"" + paymentId + "\",\"redirectUrl\":\"https://tpp.example/paid\"}}}";
    }

    @Test
    public void aPaymentIsCancelledRetriedAndClosedAnotherSignedAfterLoggingInFromTheNotificationAndAWrongCodeAndALoginConfirmed() throws Exception {
        logIn("11223344", "1234");
        phone.tap("No thanks");
        long balance = balance();
        phone.push(payment("psd2-7002"));
        phone.tap("Approve payment");
        assertTrue(phone.screen(), phone.activity() instanceof PSD2PaymentActivity);
        phone.back();
        // Backing out of the approval cancels it, and the status screen then offers a retry.
        assertEquals(phone.screen(), "The payment was cancelled", text("statusHeaderTextView"));
        assertEquals(View.VISIBLE, phone.find("button_retry").getVisibility());
        phone.tap("button_retry");
        press("1234");
        // The retry takes the PIN and the latest one-time code, but backing out again still leaves
        // the payment cancelled.
        press(BankServer.lastOneTimeCode());
        phone.back();
        assertEquals(phone.screen(), "The payment was cancelled", text("statusHeaderTextView"));
        phone.tap("button_close");
        // psd2-7002 is the second stored payment, index 1, and closing marks it CANCELLED without
        // debiting the account.
        assertEquals("CANCELLED", server.data.at("/psd2/payments/1/status").asText());
        assertEquals(balance, balance());
        // Closing the status screen leaves the app logged out, so the next push has to go through
        // the login screen first.
        assertFalse(MobilebankApplication.isLoggedIn());

        // logged out, the notification opens the approval after the login
        phone.push(payment("psd2-7001"));
        phone.tap("Approve payment");
        phone.type("username", "11223344");
        phone.type("password", "1234");
        phone.tap("loginButton");
        assertTrue(phone.screen(), phone.activity() instanceof PSD2PaymentActivity);
        press("1234");
        // The code is chosen to differ from the one just sent: if the last code is 111111 the test
        // sends 222222, otherwise 111111, so the signature always fails.
        press(BankServer.lastOneTimeCode().equals("111111") ? "222222" : "111111");
        phone.tap("primary");
        assertEquals(phone.screen(), "The PIN or the code is wrong", text("android:message"));
        phone.tap("android:button1");
        phone.tap("button_retry");
        signWithPin("1234");
        assertEquals(phone.screen(), "The payment is approved", text("statusHeaderTextView"));
        // psd2-7001, at index 0, is approved only after the retry, and the account is debited
        // 49900.
        assertEquals("APPROVED", server.data.at("/psd2/payments/0/status").asText());
        assertEquals(balance - 49900, balance());
        // The id of the payment that was completed is kept in the preferences.
        assertEquals("psd2-7001", PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.lastPsd2PaymentIdCompleted, null));

        phone.push(LOGIN);
        phone.tap("Confirm login");
        assertTrue(phone.activity() instanceof PSD2AuthenticationActivity);
        assertEquals("Your login is confirmed", text("statusHeaderTextView"));
        assertEquals("CONFIRMED", server.data.at("/psd2/logins/0/status").asText());
        phone.tap("button_success_close");
        // Closing the successful login confirmation also leaves the app logged out.
        assertFalse(MobilebankApplication.isLoggedIn());
    }

    private long balance() {
        return server.find("accounts", "id", "9090.1234567").path("balance").asLong();
    }

    private String text(String what) {
        return ((TextView) phone.find(what)).getText().toString();
    }
}
