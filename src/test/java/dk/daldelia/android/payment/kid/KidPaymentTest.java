package dk.daldelia.android.payment.kid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;

import dk.daldelia.android.sharedpayment.SharedPaymentConfigurationProvider;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import host.BankAppTest;

/**
 * The KID payment editor that the configuration hands out (its outbox screen, OutboxDetailsActivityNO,
 * is started by no DK/FO screen, so the editor is started by the configuration's intent): a KID
 * entered on its page is handed back in the payment; one digit is no KID.
 */
public class KidPaymentTest extends BankAppTest {

    @Test
    public void aKidEnteredInTheEditorIsHandedBackInThePayment() {
        logIn("11223344", "1234");
        phone.tap("No thanks");
        OutboxDetailsPaymentCard card = OutboxDetailsPaymentCard.createNewPaymentObject();
        phone.activity().startActivity(SharedPaymentConfigurationProvider.getSharedPaymentConfiguration()
            .getPaymentEditActivity(phone.activity(), card, PaymentEditActivity.Page.KID));
        phone.settle();
        Activity editor = phone.activity();
        assertTrue(phone.screen(), editor instanceof PaymentEditActivity);

        press("1");
        assertFalse(phone.screen(), phone.find("OK").isEnabled());
        press("234567890");
        phone.tap("OK");
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("1234567890", PaymentEditActivity.parsePayment(shadowOf(editor).getResultIntent())
            .getCreditorResource().getDebtorIdentifier());
    }
}
