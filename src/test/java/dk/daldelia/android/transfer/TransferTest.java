package dk.daldelia.android.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import dk.daldelia.android.accounttransaction.AccountMovementActivity;
import dk.daldelia.android.dashboard.DashboardActivity;
import host.BankAppTest;

/**
 * Issue 7, jobs 1 and 3: the transfer form between own accounts and to others (signing, the
 * repeat warning, the clearing question and its confirmation, the form's own checks) and the quick
 * transfer dragged between two accounts, each from the start on the stand-in.
 */
public class TransferTest extends BankAppTest {

    @Test
    public void transfersBetweenOwnAccountsFromTheAccountsMenuAndBothAccountsShowIt() {
        logIn("11223344", "1234");
        phone.tap("Budget");
        phone.menu("Transfer");
        assertTrue(phone.activity() instanceof TransferActivityNoWizard);
        assertEquals("Budget", text("transfer_sender_accountid"));

        phone.tap("transfer_amount");
        press("12550");
        phone.tap("primary");
        phone.tap("transfer_receiver_accountid");
        phone.tap("Savings");
        phone.type("transfer_sender_msg", "Til opsparing");
        phone.menu("action_pay");

        assertTrue(phoneOutput().contains("[toast] The transfer of 125,50 DKK to Savings has been made"));
        assertEquals(6512345 - 12550, account("9090.1234567").path("balance").asLong());
        assertEquals(10250000 + 12550, account("9090.2345678").path("balance").asLong());
        assertEquals("Transfer from Budget", lastMovement("9090.2345678").path("text").asText());
        // the form is empty again
        assertEquals("", text("transfer_receiver_accountid"));

        phone.back();
        assertTrue(phone.activity() instanceof AccountMovementActivity);
        assertTrue(phone.find("Til opsparing") != null);
        assertTrue(phone.find("64,997.95") != null);
    }

    @Test
    public void aTransferToSomeoneElseIsSignedAndARepeatIsConfirmedFirst() {
        logIn("11223344", "1234");
        phone.tap("Payments");
        for (int i = 0; i < 2; i++) {
            phone.tap("buttonTransfer");
            phone.tap("transfer_amount");
            press("20000");
            phone.tap("primary");
            phone.tap("transfer_receiver_accountid");
            press("90906789123");
            phone.tap("primary");
            assertEquals("Daldelia Bank", text("transfer_receiver_account_bank_text"));
            phone.menu("action_pay");
            if (i == 1) {
                assertEquals("Possible duplicate transfer", text("android:alertTitle"));
                phone.tap("android:button1");
            }
            signWithPin("1234");
            phone.back();
        }
        assertTrue(phoneOutput().contains("[toast] The transfer of 200,00 DKK to 9090 0006789123 has been made"));
        assertEquals(1875000 + 2 * 20000, account("9090.6789123").path("balance").asLong());
        assertTrue(phone.activity() instanceof DashboardActivity);
    }

    @Test
    public void aTransferToAnotherBankAsksHowFastAndConfirmsAnExpressOne() {
        logIn("11223344", "1234");
        phone.tap("Payments");
        phone.tap("buttonTransfer");
        phone.tap("transfer_amount");
        press("30000");
        phone.tap("primary");
        phone.tap("transfer_receiver_accountid");
        press("15513456789");
        phone.tap("primary");
        phone.menu("action_pay");

        assertTrue(phone.activity() instanceof ClearingQuestionActivity);
        phone.tap("Instant transfer");
        phone.tap("clearing_question_ok_button");
        assertEquals("Confirm the transfer", text("android:alertTitle"));
        assertTrue(text("android:message").contains("express clearing"));
        phone.tap("android:button1");
        signWithPin("1234");

        assertTrue(phoneOutput().contains("[toast] The transfer of 300,00 DKK to 1551 0003456789 has been made"));
        assertEquals(-30000, lastMovement("9090.1234567").path("amount").asLong());
    }

    @Test
    public void theFormPointsAtWhatIsMissingOrWrongBeforeAnythingIsSent() {
        logIn("11223344", "1234");
        phone.tap("Payments");
        phone.tap("buttonTransfer");
        phone.menu("action_pay");
        assertEquals("Enter an amount larger than 0", error("transfer_amount"));
        assertEquals("Choose the account to transfer to", error("transfer_receiver_accountid"));

        // the account transferred from, typed as receiver
        phone.tap("transfer_amount");
        press("100");
        phone.tap("primary");
        phone.tap("transfer_receiver_accountid");
        press("90901234567");
        phone.tap("primary");
        phone.menu("action_pay");
        assertEquals("You cannot transfer to the account you transfer from", error("transfer_receiver_accountid"));
        assertEquals(0, server.data.withArray("transferHistory").size());
    }

    @Test
    public void quickTransferByDraggingOneAccountOntoAnother() throws Exception {
        logIn("11223344", "1234");
        phone.drag("Budget", "Savings#2");
        assertTrue(phone.activity() instanceof QuickTransferActivity);
        press("12550");
        phone.tap("primary");
        phone.type("text", "Quick");
        phone.tap("primary");
        assertEquals("Savings", text("toAccount"));
        assertEquals("Quick", text("messageValue"));
        phone.tap("action_pay");

        assertTrue(phone.activity() instanceof DashboardActivity);
        assertTrue(phoneOutput().contains("[toast] The transfer of 125,50 DKK to Savings has been made"));
        assertEquals("Quick", lastMovement("9090.1234567").path("text").asText());
        assertEquals(10250000 + 12550, account("9090.2345678").path("balance").asLong());
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    private String error(String id) {
        CharSequence error = ((EditText) phone.find(id)).getError();
        return error == null ? null : error.toString();
    }

    private JsonNode account(String id) {
        return server.find("accounts", "id", id);
    }

    private JsonNode lastMovement(String accountId) {
        JsonNode movements = account(accountId).path("movements");
        return movements.get(movements.size() - 1);
    }
}
