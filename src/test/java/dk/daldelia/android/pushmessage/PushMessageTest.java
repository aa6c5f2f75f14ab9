/*
 * Drives the app through a simulated phone to check push messaging from end to end. After login,
 * the device's push token must appear among the devices registered in the test server's data.
 * Pushed JSON messages must become notifications whose channels, texts, timeouts and tap targets
 * match. Each JSON constant supplies a channel, a title, a body and a deep link whose event type
 * picks the screen, and the notification helper finds a shown notification by its title. The
 * logged-out tests log out, push a message and then log in from the notification, so the deep link
 * must survive the login.
 */
package dk.daldelia.android.pushmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.accounttransaction.AccountMovementActivity;
import dk.daldelia.android.payment.psd2.PSD2AuthenticationActivity;
import dk.daldelia.android.pushmessage.service.PushService;
import host.BankAppTest;

/**
 * Push messages: the push service's token registered with the bank, a message shown as a
 * notification on the channel it names, and the screen its deep link opens, after login when the
 * customer is logged out.
 */
public class PushMessageTest extends BankAppTest {
    /**
     * Its importance of 4 is the value of Android's IMPORTANCE_HIGH, which the first test expects
     * on the channel.
     */
    private static final String BALANCE = "{\"type\":\"notification\",\"model\":{\"channel\":{\"id\":\"message_service\","
        + "\"name\":\"Account messages\",\"importance\":4},\"title\":\"Balance\",\"body\":\"Budget: 65,123.45 kr.\","
        + "\"deepLink\":{\"eventType\":\"BALANCE\",\"accountId\":\"9090.1234567\"}}}";
    /**
     * Names no importance, so its channel is expected to get the default importance.
     */
    private static final String PSD2_LOGIN = "{\"type\":\"notification\",\"model\":{\"channel\":{\"id\":\"authentication\","
        + "\"name\":\"Approvals\"},\"title\":\"Confirm login\",\"body\":\"Budget Buddy asks to see your accounts.\","
        + "\"deepLink\":{\"eventType\":\"PSD2_USER_AUTHENTICATION\",\"ssn\":\"0101701234\",\"redirectUrl\":\"https://tpp.example/done\"}}}";
    /**
     * Its deep link carries only an event type, with no account or other target.
     */
    private static final String ECARD = "{\"type\":\"notification\",\"model\":{\"channel\":{\"id\":\"message_service\","
        + "\"name\":\"Account messages\"},\"title\":\"New e-payment\",\"body\":\"Nordvand A/S has sent a bill.\","
        + "\"deepLink\":{\"eventType\":\"ECARD\"}}}";

    /**
     * Read after each push to inspect the channels and notifications the app has created.
     */
    private final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @Test
    public void theTokenIsRegisteredAndANotificationOpensTheAccountAfterLogin() throws Exception {
        logIn("11223344", "1234");
        // Dismisses a prompt shown after login before the test continues.
        phone.tap("No thanks");
        JsonNode device = server.data.at("/messageServices/devices/0");
        assertEquals(PushService.getMessageServiceToken(), device.path("token").asText());
        assertEquals("FCM", device.path("messageService").asText());
        // Registration has just happened at login, so no further sync should be pending.
        assertFalse(PushService.syncRequired());
        phone.menu("Log out");
        // Confirms the log-out dialog with its positive button, so the app is logged out before
        // the push.
        phone.tap("android:button1");

        phone.push(BALANCE);
        NotificationChannel channel = notifications.getNotificationChannel("message_service");
        assertEquals("Account messages", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // The message body becomes the notification's text extra.
        assertEquals("Budget: 65,123.45 kr.", notification("Balance").extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        logInFromTheNotification("Balance");
        assertTrue(phone.activity() instanceof AccountMovementActivity);
        // The account screen's title is the account name, the same word that starts the balance
        // body.
        assertEquals("Budget", phone.activity().getTitle().toString());
        // The stored deep link must be cleared once it has been followed, so a later login does
        // not reopen the account.
        assertNull(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.deepLink, null));
    }

    @Test
    public void whenLoggedInANotificationOpensItsScreenAtOnce() throws Exception {
        logIn("11223344", "1234");
        phone.tap("No thanks");

        phone.push(PSD2_LOGIN);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("authentication").getImportance());
        // a PSD2 request expires after five minutes
        assertEquals(300000, notification("Confirm login").getTimeoutAfter());
        phone.tap("Confirm login");
        assertTrue(phone.activity() instanceof PSD2AuthenticationActivity);
        phone.back();

        // an e-payment notice opens the app's start; a message of a type the app doesn't know shows nothing
        phone.push(ECARD);
        // The saved intent behind the content intent shows which component a tap would start.
        Intent start = shadowOf(notification("New e-payment").contentIntent).getSavedIntent();
        assertEquals(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(
            RuntimeEnvironment.getApplication().getPackageName()).getComponent(), start.getComponent());
        assertNull(start.getSerializableExtra("DeepLink"));
        // Counted just before the unknown message, so the comparison covers only that push.
        int shown = shadowOf(notifications).getAllNotifications().size();
        phone.push("{\"type\":\"survey\",\"model\":{}}");
        assertEquals(shown, shadowOf(notifications).getAllNotifications().size());
        // Three messages arrived in this test: the login request, the e-payment and the survey.
        // The count therefore includes the type that showed nothing.
        assertEquals(3, PreferenceUtils.getInt(PreferenceUtils.PreferenceKeys.messageReceivedCount, 0));

        // a new token from the push service makes the app register again at the next login
        Robolectric.buildService(SdcFirebaseMessagingService.class).create().get().onNewToken("push-token-renewed");
        assertTrue(PushService.syncRequired());
        assertEquals("push-token-renewed", PushService.getMessageServiceToken());
    }

    @Test
    public void anEarlierNotificationKeepsItsOwnDeepLink() throws Exception {
        logIn("11223344", "1234");
        phone.tap("No thanks");
        phone.menu("Log out");
        phone.tap("android:button1");

        phone.push(PSD2_LOGIN);
        // The balance message arrives last, so a single shared deep link would point at the
        // account instead of the login request.
        phone.push(BALANCE);
        logInFromTheNotification("Confirm login");
        assertTrue(phone.activity() instanceof PSD2AuthenticationActivity);
    }

    /** Taps the notification while logged out, then logs in as the login screen it opens asks. */
    private void logInFromTheNotification(String title) {
        phone.tap(title);
        // A dialog may appear before the login screen; its positive button is tapped only when it
        // is found.
        if (phone.find("android:button1") != null) {
            phone.tap("android:button1");
        }
        phone.type("username", "11223344");
        phone.type("password", "1234");
        phone.tap("loginButton");
    }

    /**
     * Returns the first shown notification whose title extra equals the title. String.valueOf
     * turns a missing title into "null" instead of throwing.
     */
    private Notification notification(String title) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        // Always fails with the missing title in its message, so a test stops here instead of
        // going on with null.
        assertNotNull("no notification " + title, null);
        return null;
    }
}
