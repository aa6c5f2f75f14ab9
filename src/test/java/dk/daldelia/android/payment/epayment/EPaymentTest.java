/*
 * The single test walks three of the unpaid e-payments one after another on the same list screen.
 * After each action it checks the server's JSON: the e-payment record is gone, the future payment
 * or outbox entry is there, and the Budget account's balance has not moved. The `balance` and
 * `text` helpers read the server account and the on-screen TextViews.
 */
package dk.daldelia.android.payment.epayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import dk.daldelia.android.WebViewActivity;
import host.BankAppTest;

/**
 * The unpaid e-payments (the DK/FO dashboards offer no way to them, so the list is started by its
 * intent): a payment edited and paid, one deleted after the confirm dialog, one's invoice shown
 * before it is put in the outbox.
 */
public class EPaymentTest extends BankAppTest {
    /**
     * The id of the Budget account that the e-payments are drawn on; balance() and the
     * future-payment check both look it up.
     */
    private static final String BUDGET = "9090.1234567";

    @Test
    public void anEPaymentIsEditedAndPaidOneDeletedAfterTheConfirmDialogAndOnesInvoiceShownBeforeItGoesToTheOutbox() {
        logIn("11223344", "1234");
        phone.tap("No thanks");
        long balance = balance();
        // The list is started from its launcher intent on the current activity, and settle() lets
        // it load before the title is read.
        phone.activity().startActivity(EPaymentActivity.getLauncherIntent(phone.activity()));
        phone.settle();
        assertEquals("E-payments", phone.activity().getTitle().toString());
        assertNotNull(phone.screen(), phone.find("Tryg Forsikring A/S"));

        phone.tap("Nordvand A/S");
        assertTrue(phone.screen(), phone.activity() instanceof DKEPaymentDetailsActivity);
        assertEquals("1,245.00", text("amount"));
        assertEquals("Water, 2nd quarter", text("message"));
        phone.tap("amount");
        assertTrue(phone.screen(), phone.activity() instanceof DefaultEPaymentEditDetailsActivity);
        // A long tap on delete clears the amount, so the digits pressed next make the new value:
        // 100000 in hundredths is shown as 1,000.00.
        phone.longTap("delete");
        press("100000");
        phone.tap("OK");
        assertEquals(phone.screen(), "1,000.00", text("amount"));
        phone.menu("Pay");
        assertEquals(phone.screen(), "The e-payment has been paid", ShadowToast.getTextOfLatestToast());
        // it is due in ten days, so it waits among the account's future payments
        JsonNode future = server.find("accounts", "id", BUDGET).path("futurePayments");
        assertEquals(100000, future.get(future.size() - 1).path("amount").asLong());
        // Paying a future-dated e-payment books no movement yet, so the balance read before the
        // list opened is unchanged.
        assertEquals(balance, balance());
        assertNull(server.find("epayments", "eCardNumber", "400100200301"));
        assertTrue(phone.activity() instanceof EPaymentActivity);
        assertNull(phone.screen(), phone.find("Nordvand A/S"));

        phone.tap("Energi Øst A/S");
        phone.menu("Delete");
        assertEquals("Do you want to delete this e-payment?", text("android:message"));
        // android:button2 is the dialog's negative button; after it the e-payment is still on the
        // server, and only the positive button1 deletes it.
        phone.tap("android:button2");
        assertNotNull(server.find("epayments", "eCardNumber", "400100200302"));
        phone.menu("Delete");
        phone.tap("android:button1");
        assertNull(server.find("epayments", "eCardNumber", "400100200302"));
        assertTrue(phone.activity() instanceof EPaymentActivity);
        assertNull(phone.screen(), phone.find("Energi Øst A/S"));

        phone.tap("Tryg Forsikring A/S");
        phone.menu("Show invoice");
        assertTrue(phone.screen(), phone.activity() instanceof WebViewActivity);
        assertTrue(phone.screen(), phone.screen().contains("Invoice 400100200303"));
        phone.back();
        phone.menu("Put in outbox");
        assertEquals("The e-payment has been put in the outbox", ShadowToast.getTextOfLatestToast());
        assertNull(server.find("epayments", "eCardNumber", "400100200303"));
        JsonNode outbox = server.data.withArray("outbox");
        // The newest outbox entry must carry the e-payment's creditor number as its creditor
        // resource id.
        assertEquals("88456785", outbox.get(outbox.size() - 1).at("/payment/creditorResource/id").asText());
        assertEquals(phone.screen(), "You have no unpaid e-payments", text("android:empty"));
        // Moving an e-payment to the outbox also leaves the balance untouched.
        assertEquals(balance, balance());
    }

    private long balance() {
        // Reads the Budget account's balance in hundredths straight from the server data, not from
        // the screen.
        return server.find("accounts", "id", BUDGET).path("balance").asLong();
    }

    private String text(String what) {
        return ((TextView) phone.find(what)).getText().toString();
    }
}
