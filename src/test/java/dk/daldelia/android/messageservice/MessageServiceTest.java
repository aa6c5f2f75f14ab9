/*
 * Each test logs in through the base class, drives the notification screens with `phone` taps,
 * menus and signing, and then reads the JSON in `server.data` to check that the subscription
 * changed as well as the screen. The subscriptions are found by agreement number through the
 * `subscription` helper, which returns null once a subscription is gone.
 */
package dk.daldelia.android.messageservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import bankserver.Exchange;
import host.BankAppTest;

/**
 * Notification subscriptions from the dashboard's Notification widget: the forms that change,
 * delete and create them (each signed), the list, the fee account a charged notification needs,
 * and moving old text/e-mail notifications to the app.
 */
public class MessageServiceTest extends BankAppTest {

    @Test
    public void aChangedNotificationShowsItsNewSettingAndADeletedOneGoes() {
        logInToContact();

        phone.tap("Balance below");
        assertTrue(phone.activity() instanceof MessageServiceFormActivity);
        phone.type("balance_amount", "750");
        phone.tap("action_save");
        signWithPin("1234");
        // The 750 typed on the form is stored as 75000, so the server keeps amounts in hundredths
        // while the screen shows 750,00.
        assertEquals(75000, subscription("7002").path("amount").asLong());
        assertTrue(phone.find("750,00").isShown());
        phone.menu("message_service_widget_action_view_all");
        assertTrue(phone.activity() instanceof MessageServiceListActivity);
        assertTrue(phone.find("750,00").isShown());

        // deleted from the list, after a confirmation
        phone.tap("Messages and documents");
        phone.menu("action_delete");
        // android:button1 is the confirmation dialog's positive button, and only after it is the
        // delete signed with the PIN.
        phone.tap("android:button1");
        signWithPin("1234");
        assertNull(subscription("7003"));
        assertNull(phone.find("Messages and documents"));
    }

    @Test
    public void aNewNotificationIsSavedOnceTheFeeAccountIsChosen() {
        logInToContact();
        phone.menu("message_service_widget_action_new_payment_subscription");
        phone.tap("account");
        phone.tap("Savings");
        phone.type("amount", "1000");
        // the agreement has no fee account yet, and a new payment form asks for one before it saves
        assertNull(phone.find("action_save"));
        // Choosing the fee account is its own signed step, so the PIN is asked for twice in this
        // test: once here and once for the save below.
        phone.tap("action_set_fee_account");
        assertTrue(phone.activity() instanceof MessageServiceFeeAccountActivity);
        phone.tap("Savings");
        signWithPin("1234");
        // The chosen fee account is stored on the server under the key a1, apart from any
        // subscription.
        assertEquals("9090.2345678", server.data.path("messageServices").path("feeAccounts").path("a1").asText());

        phone.tap("action_save");
        signWithPin("1234");
        // 7007 is the number the server gives the newly created subscription.
        JsonNode created = subscription("7007");
        assertEquals("DEPOSIT_GRT_THAN", created.path("eventType").asText());
        assertEquals("APP", created.path("contact").path("type").asText());
        assertEquals("9090.2345678", created.path("accountId").asText());
        // The 1000 typed earlier is stored as 100000, in hundredths as in the change test.
        assertEquals(100000, created.path("amount").asLong());
    }

    @Test
    public void oldNotificationsMoveToTheApp() {
        logInToContact();
        phone.menu("message_service_widget_action_view_all");
        phone.menu("action_convert");
        assertTrue(phone.activity() instanceof MessageServiceConvertActivity);
        // The counter reads (1/1) before anything is ticked, yet the single move below switches
        // both 7004 and 7005 to the APP contact type.
        assertEquals("(1/1)", ((TextView) phone.find("num_selected")).getText().toString());
        phone.tap("action_convert");
        signWithPin("1234");
        assertEquals("APP", subscription("7004").path("contact").path("type").asText());
        assertEquals("APP", subscription("7005").path("contact").path("type").asText());
    }

    @Test
    public void aCreateActionAfterAFailedReloadOpensNoForm() {
        logInToContact();
        // This handler replaces the server's reply for the services list with a 408 error, so the
        // pull-to-refresh below fails and shows its message.
        server.on("GET", "user/notifications/services", ex -> Exchange.Reply.error(408, "Try again later"));
        phone.pull("dashboardSwipeToRefresh");
        assertTrue(phone.find("Try again later").isShown());
        phone.menu("message_service_widget_action_new_balance_subscription");
        // After the failed reload, the create action must leave the app on a screen that is not
        // the form.
        assertFalse(phone.activity() instanceof MessageServiceFormActivity);
    }

    @Test
    public void afterTheScreenIsRecreatedUntickedRowsStillDisableTheMove() {
        logInToContact();
        phone.menu("message_service_widget_action_view_all");
        phone.menu("action_convert");
        // The convert screen is recreated before any tap, so the ticks below act on the state the
        // screen restored.
        phone.recreate();
        // both rows unticked by their own boxes
        phone.tap("Text message");
        // phone.tap returns true when the tap found its view; checkbox#2 is the second view that
        // matches checkbox, which is the E-mail row's box.
        assertTrue(phone.tap("checkbox"));
        phone.tap("E-mail");
        assertTrue(phone.tap("checkbox#2"));
        // With both rows unticked the counter drops to (0/1), and the move action is disabled.
        assertEquals("(0/1)", ((TextView) phone.find("num_selected")).getText().toString());
        assertFalse(phone.find("action_convert").isEnabled());
    }

    private void logInToContact() {
        logIn("11223344", "1234");
        phone.tap("Later");
        phone.tap("Contact");
    }

    private JsonNode subscription(String agreementNumber) {
        // path() gives a missing node when messageServices or subscriptions are absent, and a
        // missing node iterates as empty, so the helper returns null rather than failing.
        for (JsonNode subscription : server.data.path("messageServices").path("subscriptions")) {
            if (subscription.path("agreementNumber").asText().equals(agreementNumber)) {
                return subscription;
            }
        }
        return null;
    }
}
