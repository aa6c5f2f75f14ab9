/*
 * The tests open the giro form from the dashboard, an account or a creditor, fill it through the
 * paged editor or a saved creditor, and pay, sign or queue it. Each result is checked on the
 * server's Budget account: its balance, its movements and its future payments, along with the
 * outbox and the saved creditors. One test also calls the check-digit and validation classes
 * directly, with the same rules the screen applies. Amounts are in hundredths throughout, so
 * 312000 is 3,120.00.
 */
package dk.daldelia.android.payment.giro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.JsonNode;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.outbox.OutboxDetailsActivityDK;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import host.BankAppTest;

/**
 * Paying a giro or FI card: the form reached from the payment widget, an account's menu and the
 * account-transactions widget, its paged editor, the check digits, saved creditors, a creditor that
 * needs signing, a repeated payment and a giro in the outbox.
 */
public class GiroTest extends BankAppTest {
    /**
     * The Budget account, which the payment widget offers as the default from-account; balance()
     * and lastMovement() read it.
     */
    private static final String BUDGET = "9090.1234567";

    @Test
    public void anFiCardFilledInThePagedEditorIsSignedAndPaidFromThePaymentWidget() {
        logIn("11223344", "1234");
        phone.tap("No thanks");
        long balance = balance();
        phone.tap("Payments");
        phone.tap("Pay a bill");
        assertEquals("Budget", text("giro_from_account"));

        phone.tap("giro_card_type");
        // Every card type the picker offers must be present as a TextView; the type is passed as
        // the message so a failure names the missing one.
        for (String type : new String[] {"+01", "+04", "+15", "+71", "+73", "+75"}) {
            assertTrue(type, phone.find(type) instanceof TextView);
        }
        phone.tap("+73");
        assertEquals("Creditor number", ((AppCompatActivity) phone.activity()).getSupportActionBar().getSubtitle().toString());
        // +73 opens the editor on its creditor-number page, as the subtitle shows; primary moves
        // to the next page after each entry.
        press("88456785");
        phone.tap("primary");
        press("312000");
        phone.tap("primary");
        phone.tap("primary");
        phone.type("text", "Insurance");
        phone.tap("primary");
        phone.type("text", "Policy 4711");
        phone.tap("primary");
        phone.settle(3000);
        assertEquals("73", text("giro_card_type"));
        assertEquals("88456785", text("giro_card_to"));
        assertEquals("Tryg Forsikring A/S", text("creditor_name_helper"));
        assertEquals("3,120.00", text("giro_amount"));
        assertEquals("Insurance", text("giro_from_note"));
        assertEquals("Policy 4711", text("giro_to_note"));

        // this creditor's payments must be signed
        phone.menu("Pay");
        // Pay alone does not debit the account, because this creditor's payments wait for the PIN
        // signature.
        assertEquals(balance, balance());
        signWithPin("1234");
        assertEquals("The payment of 3.120,00 DKK to Tryg Forsikring A/S has been registered", ShadowToast.getTextOfLatestToast());
        // After signing, the balance falls by exactly 312000, and the newest movement carries the
        // creditor's name and -312000.
        assertEquals(balance - 312000, balance());
        JsonNode movement = lastMovement();
        assertEquals("Tryg Forsikring A/S", movement.path("text").asText());
        assertEquals(-312000, movement.path("amount").asLong());
        // the form starts over
        assertEquals("", text("giro_card_to"));
    }

    @Test
    public void aWrongCheckDigitIsRefusedOnTheScreen() {
        logIn("11223344", "1234");
        phone.tap("No thanks");
        long balance = balance();
        phone.tap("Payments");
        phone.tap("Pay a bill");
        phone.tap("giro_card_type");
        phone.tap("+04");
        // A +04 card asks for a payment id first; 12345678 fails its check digit, and replacing
        // the last digit with 4 clears the error, so 12345674 passes.
        press("12345678");
        assertEquals("The payment id is not correct", text("error"));
        phone.tap("delete");
        press("4");
        assertEquals("", text("error"));
        // The id is set back to the failing 12345678 before moving on, so the form keeps a wrong
        // payment id until Pay.
        phone.tap("delete");
        press("8");
        phone.tap("primary");
        press("12345678");
        // The same digits fail as a creditor number, and again a final 4 makes them pass.
        assertEquals("The creditor number is not correct", text("error"));
        phone.tap("delete");
        press("4");
        assertEquals("", text("error"));
        phone.tap("primary");
        press("50000");
        phone.tap("OK");

        // Pay keeps the form open and marks only the payment-id field; the creditor field, fixed
        // earlier, has no error, and nothing is debited.
        phone.menu("Pay");
        assertTrue(phone.activity() instanceof GiroActivity);
        assertEquals("The payment id is not correct", ((EditText) phone.find("giro_card_from")).getError().toString());
        assertNull(((EditText) phone.find("giro_card_to")).getError());
        assertEquals(balance, balance());

        // the rules behind it: modulo 10 for payment ids, modulo 11 for creditor numbers, and a
        // payment id only for the card types that have one
        assertTrue(ModuloCalculator.checkModuloTen("715001234567893"));
        assertFalse(ModuloCalculator.checkModuloTen("715001234567894"));
        assertTrue(ModuloCalculator.checkModuloTen("0000000012345674"));
        assertTrue(ModuloCalculator.checkModuloEleven("88234561"));
        assertFalse(ModuloCalculator.checkModuloEleven("88234562"));
        OutboxDetailsPaymentCard card = OutboxDetailsPaymentCard.createNewPaymentObject();
        card.getDebtorResource().setId(BUDGET);
        card.getCreditorResource().setId("88234561");
        card.getCreditorResource().setDebtorIdentifier("12345678");
        card.setAmount(Amount.createDefaultAmount(10000));
        Validator validator = ValidateGiro.getGiroValidator(EditMode.New);
        for (CreditorType type : CreditorType.getGiroTypes()) {
            card.getCreditorResource().setCreditorType(type);
            // The creditor id 88234561 passes modulo 11 and the reference 12345678 fails modulo
            // 10, so each type with a reference number yields exactly one error, and each type
            // without one yields none.
            assertEquals(type.name(), type.hasReferanceNo() ? 1 : 0, validator.validate(card).size());
        }
        card.getCreditorResource().setCreditorType(CreditorType.FI73);
        card.setAmount(Amount.createDefaultAmount(0));
        // With the reference errors gone for FI73, a zero amount gives an error whose page is
        // AMOUNT, which lets the editor open on the page to correct.
        assertEquals(GiroPage.AMOUNT, validator.validate(card).get(0).page);
        // The ReadOnly validator reports nothing, even for the zero amount.
        assertEquals(0, ValidateGiro.getGiroValidator(EditMode.ReadOnly).validate(card).size());
    }

    @Test
    public void aSavedCreditorIsPaidAgainAfterTheDuplicateWarningAndANewOneIsSaved() {
        logIn("11223344", "1234");
        phone.tap("No thanks");
        long balance = balance();
        phone.tap("Payments");
        phone.tap("Pay a bill");
        phone.menu("Creditors");
        phone.tap("Nordvand A/S");
        assertEquals("71", text("giro_card_type"));
        assertEquals("715001234567893", text("giro_card_from"));
        assertEquals("88234561", text("giro_card_to"));
        assertEquals("1,245.00", text("giro_amount"));
        phone.menu("Pay");
        // The saved creditor fills in every field, so Pay debits its 124500 at once without asking
        // for a signature.
        assertEquals(balance - 124500, balance());

        phone.menu("Creditors");
        phone.tap("Nordvand A/S");
        phone.menu("Pay");
        // Paying the same creditor the same amount again brings up the duplicate warning; only its
        // positive button pays, which makes the total 2 x 124500 = 249000.
        assertEquals("Possible duplicate payment", text("alertTitle"));
        assertEquals("You have already paid 1.245,00 DKK to Nordvand A/S. Do you want to pay it again?", text("android:message"));
        phone.tap("android:button1");
        assertEquals(balance - 249000, balance());

        // a payment dated later, saved as a new creditor
        phone.menu("Creditors");
        phone.tap("Energi Øst A/S");
        phone.tap("giro_date");
        // Android's DatePicker counts months from 0, so Joda's getMonthOfYear() is lowered by one.
        LocalDate later = new LocalDate().plusDays(5);
        ((DatePicker) phone.find("datepicker")).updateDate(later.getYear(), later.getMonthOfYear() - 1, later.getDayOfMonth());
        phone.tap("OK");
        phone.tap("payment_use_creditor");
        phone.type("creditors", "Power");
        phone.tap("android:button1");
        assertEquals("Power", text("creditor_name"));
        phone.menu("Pay");
        // A payment dated five days ahead is stored as a future payment, so the balance stays at
        // 249000 less than the start.
        assertEquals(balance - 249000, balance());
        JsonNode future = server.find("accounts", "id", BUDGET).path("futurePayments");
        JsonNode planned = future.get(future.size() - 1);
        assertEquals(later.toString(), planned.path("date").asText());
        assertEquals(86250, planned.path("amount").asLong());
        JsonNode power = server.find("paymentCreditors", "name", "Power");
        // Saving the creditor under the name Power stores the payment with it, so Power's first
        // payment holds the creditor number.
        assertEquals("88345673", power.at("/payments/0/creditorResource/id").asText());
    }

    @Test
    public void anAccountsMenuAndItsDashboardWidgetOpenTheGiroOnThatAccount() {
        logIn("11223344", "1234");
        phone.tap("No thanks");
        phone.tap("Savings");
        phone.menu("Pay a bill");
        assertTrue(phone.activity() instanceof GiroActivity);
        assertEquals("Savings", text("giro_from_account"));
        phone.back();
        phone.back();

        phone.tap("Add account widget");
        // Budget#2 is the second view labelled Budget; the account widget's own menu then opens
        // the giro on that account.
        phone.tap("Budget#2");
        phone.menu("action_create_payment");
        assertTrue(phone.activity() instanceof GiroActivity);
        assertEquals("Budget", text("giro_from_account"));
    }

    @Test
    public void aGiroInTheOutboxIsEditedPaidAndDeleted() {
        logIn("11223344", "1234");
        phone.tap("No thanks");
        long balance = balance();
        phone.tap("Payments");
        phone.tap("Pay a bill");
        phone.menu("Creditors");
        phone.tap("Energi Øst A/S");
        phone.menu("Put in outbox");
        assertEquals("The payment has been put in the outbox", ShadowToast.getTextOfLatestToast());
        phone.back();

        phone.tap("Energi Øst A/S");
        assertTrue(phone.activity() instanceof OutboxDetailsActivityDK);
        // The outbox details open read-only, so the amount is disabled until Edit is chosen.
        assertFalse(phone.find("giro_amount").isEnabled());
        phone.menu("Edit");
        phone.tap("giro_amount");
        phone.longTap("delete");
        press("50000");
        phone.tap("OK");
        assertEquals("500.00", text("giro_amount"));
        phone.menu("Save");
        assertEquals("The outbox has been updated", ShadowToast.getTextOfLatestToast());
        // The edited 500.00 is saved into the outbox payment as 50000, and the balance is not
        // touched until the payment is paid.
        assertEquals(50000, outboxPayment("88345673").at("/amount/value").asLong());

        phone.tap("Energi Øst A/S");
        phone.menu("Pay");
        assertNull(outboxPayment("88345673"));
        // Paying from the outbox removes the entry and debits exactly 50000.
        assertEquals(balance - 50000, balance());

        // the giro that was in the outbox already
        phone.tap("Nordvand A/S");
        phone.menu("Delete");
        phone.tap("android:button1");
        assertNull(outboxPayment("88234561"));
        // Deleting the outbox giro that the server data already held removes it and leaves the
        // balance as it was after the one payment.
        assertEquals(balance - 50000, balance());
    }

    /** The outbox payment to the creditor number, or null. */
    private JsonNode outboxPayment(String creditorNo) {
        // The first outbox item whose creditor id matches wins; for an item with no such path,
        // at() yields a missing node whose text matches no creditor number.
        for (JsonNode item : server.data.withArray("outbox")) {
            if (creditorNo.equals(item.at("/payment/creditorResource/id").asText())) {
                return item.path("payment");
            }
        }
        return null;
    }

    private long balance() {
        return server.find("accounts", "id", BUDGET).path("balance").asLong();
    }

    private JsonNode lastMovement() {
        // The newest movement is the last element of the Budget account's movements array.
        JsonNode movements = server.find("accounts", "id", BUDGET).path("movements");
        return movements.get(movements.size() - 1);
    }

    private String text(String what) {
        return ((TextView) phone.find(what)).getText().toString();
    }
}
