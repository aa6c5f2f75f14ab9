/*
 * Drives the app through transfer jobs with taps, typed text and numeric-key presses, then checks
 * both the phone (views, error marks, toasts in phoneOutput) and the server's JSON data. Amounts
 * are entered as digits in hundredths, so pressing 12550 means 125.50, and server balances are
 * compared in the same hundredths. Small helpers read a TextView's text or an EditText's error
 * mark by id, and find an account or its latest movement in the server data.
 * payToTheSendersOwnAccount leaves the form in a refused state that two tests then correct.
 */
package dk.daldelia.android.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import dk.daldelia.android.accounttransaction.AccountMovementActivity;
import dk.daldelia.android.currency.CurrencyActivity;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.sharedpayment.CreditorListActivity;
import dk.daldelia.android.sharedpayment.outbox.OutboxActivity;
import dk.daldelia.android.sharedpayment.outbox.OutboxDetailsActivityDK;
import dk.daldelia.android.sharedpayment.outbox.OutboxReceiptPaymentDetailsActivity;
import dk.daldelia.android.sharedpayment.outbox.OutboxReceiptPaymentsActivity;
import host.BankAppTest;

/**
 * Transfers, each job from the start on the stand-in: the transfer form between own accounts and to
 * others (signing, saving the receiver as a creditor, the repeat warning, the clearing question and
 * its confirmation, the form's own checks), the saved creditors, the quick transfer dragged between
 * two accounts, the outbox from its widget with its details and receipts, and the currency widget's
 * converter and rate list.
 */
public class TransferTest extends BankAppTest {

    @Test
    public void transfersBetweenOwnAccountsFromTheAccountsMenuAndBothAccountsShowIt() {
        logInAsJens();
        phone.tap("Budget");
        phone.menu("Transfer");
        assertTrue(phone.activity() instanceof TransferActivityNoWizard);
        // Opened from an account's menu, the form starts with that account as the sender.
        assertEquals("Budget", text("transfer_sender_accountid"));
        // the form's own checks point at what is missing or wrong before anything is sent
        phone.menu("action_pay");
        // Pressing pay on the empty form marks the amount and the receiver at the same time, each
        // with its own message.
        assertEquals("Enter an amount larger than 0", error("transfer_amount"));
        assertEquals("Choose the account to transfer to", error("transfer_receiver_accountid"));

        payToTheSendersOwnAccount();
        // The refused transfer to the sender's own account stored nothing in the server's transfer
        // history.
        assertEquals(0, server.data.withArray("transferHistory").size());
        phone.tap("transfer_receiver_accountid");
        phone.tap("Savings");
        phone.type("transfer_sender_msg", "Til opsparing");
        phone.menu("action_pay");

        // Toasts write the amount with a decimal comma, while the movement screen below uses a
        // point and thousands commas.
        assertTrue(phoneOutput().contains("[toast] The transfer of 125,50 DKK to Savings has been made"));
        // Balances are in hundredths: 65,123.45 less 125.50 leaves 64,997.95, the figure the
        // movement screen must show further down.
        assertEquals(6512345 - 12550, account("9090.1234567").path("balance").asLong());
        assertEquals(10250000 + 12550, account("9090.2345678").path("balance").asLong());
        // The receiver's new movement names the sending account; the typed message shows on the
        // sender's own list instead.
        assertEquals("Transfer from Budget", lastMovement("9090.2345678").path("text").asText());
        // the form is empty again
        assertEquals("", text("transfer_receiver_accountid"));

        // Back returns to the movement screen of Budget, where the flow began.
        phone.back();
        assertTrue(phone.activity() instanceof AccountMovementActivity);
        assertTrue(phone.find("Til opsparing") != null);
        assertTrue(phone.find("64,997.95") != null);
    }

    @Test
    public void aFormCorrectedThroughTheOtherAccountKeepsNoOldErrorMark() {
        logInAsJens();
        phone.tap("Budget");
        phone.menu("Transfer");
        // Leaves the receiver field marked as the sender's own account.
        payToTheSendersOwnAccount();
        // the sender changes instead of the receiver; the checks run again from a clean form
        phone.tap("transfer_sender_accountid");
        phone.tap("Savings");
        phone.menu("action_pay");

        // With Savings as the sender, the typed Budget number becomes a valid receiver, so the
        // toast names Budget.
        assertTrue(phoneOutput().contains("[toast] The transfer of 125,50 DKK to Budget has been made"));
        // The receiver's earlier error mark is gone, although that field was never edited again.
        assertNull(error("transfer_receiver_accountid"));
    }

    @Test
    public void aTransferToSomeoneElseIsSignedAndARepeatIsConfirmedFirst() {
        logInAsJens();
        phone.tap("Payments");
        // The same 200.00 to the same number twice: the first pass saves the receiver as the
        // creditor Karen and meets no warning; the second gets the duplicate question before
        // signing.
        for (int i = 0; i < 2; i++) {
            phone.tap("buttonTransfer");
            phone.tap("transfer_amount");
            press("20000");
            phone.tap("primary");
            phone.tap("transfer_receiver_accountid");
            // The first four digits, 9090, match the prefix of the receiving account id
            // 9090.6789123; the toast shows the rest padded to ten digits.
            press("90906789123");
            phone.tap("primary");
            assertEquals("Daldelia Bank", text("transfer_receiver_account_bank_text"));
            if (i == 0) {
                // saved as a creditor; the name is checked against the saved ones first
                phone.tap("payment_use_creditor");
                phone.type("creditors", "ole jensen");
                phone.tap("android:button1");
                // A name that a saved creditor already has is refused and the dialog stays open,
                // so a second name is typed.
                assertTrue(phone.find("A creditor with this name already exists") != null);
                phone.type("creditors", "Karen");
                phone.tap("android:button1");
            }
            phone.menu("action_pay");
            if (i == 1) {
                assertEquals("Possible duplicate transfer", text("alertTitle"));
                phone.tap("android:button1");
            }
            // Each pass signs with the PIN and the latest one-time code.
            signWithPin("1234");
            phone.back();
        }
        // The first toast names the bare number; the second names the creditor saved in the first
        // pass.
        assertTrue(phoneOutput().contains("[toast] The transfer of 200,00 DKK to 9090 0006789123 has been made"));
        assertTrue(phoneOutput().contains("[toast] The transfer of 200,00 DKK to Karen has been made"));
        // The receiver gained both passes: 2 × 20000 hundredths, 400.00 in all.
        assertEquals(1875000 + 2 * 20000, account("9090.6789123").path("balance").asLong());
        // The saved creditor's first payment points at the receiving account's id.
        assertEquals("9090.6789123", server.find("transferCreditors", "name", "Karen").path("payments").get(0).path("creditorResource").path("id").asText());
        assertTrue(phone.activity() instanceof DashboardActivity);
    }

    @Test
    public void aTransferToAnotherBankAsksHowFastAndConfirmsAnExpressOne() {
        logInAsJens();
        phone.tap("Payments");
        phone.tap("buttonTransfer");
        phone.tap("transfer_amount");
        press("30000");
        phone.tap("primary");
        phone.tap("transfer_receiver_accountid");
        press("15513456789");
        phone.tap("primary");
        // The receiver's prefix 1551 differs from 9090, and pay opens the clearing question rather
        // than signing.
        phone.menu("action_pay");

        assertTrue(phone.activity() instanceof ClearingQuestionActivity);
        phone.tap("Instant transfer");
        phone.tap("clearing_question_ok_button");
        assertEquals("Confirm the transfer", text("alertTitle"));
        assertTrue(text("android:message").contains("express clearing"));
        phone.tap("android:button1");
        signWithPin("1234");

        assertTrue(phoneOutput().contains("[toast] The transfer of 300,00 DKK to 1551 0003456789 has been made"));
        // Only the sender side is checked: the outgoing 300.00 is Budget's latest movement, as
        // -30000.
        assertEquals(-30000, lastMovement("9090.1234567").path("amount").asLong());
    }

    @Test
    public void quickTransferByDraggingOneAccountOntoAnother() throws Exception {
        logInAsJens();
        // Dropping Budget on the second view labelled Savings opens the quick transfer with Budget
        // as the sender and Savings as the receiver.
        phone.drag("Budget", "Savings#2");
        assertTrue(phone.activity() instanceof QuickTransferActivity);
        press("12550");
        phone.tap("primary");
        phone.type("text", "Quick");
        phone.tap("primary");
        // The summary page shows the receiver and the message before paying.
        assertEquals("Savings", text("toAccount"));
        assertEquals("Quick", text("messageValue"));
        phone.tap("action_pay");

        assertTrue(phone.activity() instanceof DashboardActivity);
        assertTrue(phoneOutput().contains("[toast] The transfer of 125,50 DKK to Savings has been made"));
        // The quick transfer's message becomes the text of the sender's movement.
        assertEquals("Quick", lastMovement("9090.1234567").path("text").asText());
        assertEquals(10250000 + 12550, account("9090.2345678").path("balance").asLong());
    }

    @Test
    public void aSavedCreditorIsSearchedPickedIntoTheFormAndDeleted() {
        logInAsJens();
        phone.tap("Payments");
        phone.tap("buttonTransfer");
        phone.menu("action_payment_creditor");
        assertTrue(phone.activity() instanceof CreditorListActivity);
        phone.tap("search");
        phone.tap("android:search_button");
        phone.type("android:search_src_text", "ole");
        // Searching for "ole" leaves two rows.
        assertEquals(2, ((ListView) phone.find("android:list")).getCount());
        // Tapping a row by its amount carries the amount, account number and message into the
        // form.
        phone.tap("600.00");

        assertTrue(phone.activity() instanceof TransferActivityNoWizard);
        assertEquals("600.00", text("transfer_amount"));
        assertEquals("0008901345", text("transfer_receiver_account_number"));
        assertEquals("Football club", text("transfer_receiver_msg"));

        phone.menu("action_payment_creditor");
        // A long tap selects the Landlord row, and only then is Delete offered.
        phone.longTap("Landlord");
        phone.menu("delete");
        assertEquals("Delete creditor", text("alertTitle"));
        phone.tap("android:button1");
        assertTrue(phoneOutput().contains("[toast] The creditor has been deleted"));
        assertEquals(2, ((ListView) phone.find("android:list")).getCount());
        // The deletion reached the server, not just the list.
        assertNull(server.find("transferCreditors", "name", "Landlord"));
        // the selection ends with the delete: no row is checked and Delete is not offered
        assertNull(phone.find("radioButton"));
        // menu returns false when the item is not offered.
        assertFalse(phone.menu("delete"));
    }

    @Test
    public void aTransferPutInTheOutboxIsPaidFromItAndShowsOnTheReceipt() {
        logInAsJens();
        phone.tap("Payments");
        phone.tap("buttonTransfer");
        phone.tap("transfer_amount");
        press("5000");
        phone.tap("primary");
        phone.tap("transfer_receiver_accountid");
        phone.tap("Savings");
        // Nothing is paid yet; Savings' balance is checked only after paying from the outbox.
        phone.menu("action_outbox");
        assertTrue(phoneOutput().contains("[toast] The transfer has been put in the outbox"));
        phone.back();

        // The dashboard's outbox widget now shows.
        assertTrue(phone.find("outboxWidgetList").isShown());
        phone.menu("outbox_widget_action_view_all");
        assertTrue(phone.activity() instanceof OutboxActivity);
        // the seed's transfer to Savings today, this one, the rent in three days, a giro payment
        assertEquals("50.00", text("amount#2"));
        // Ticks the second and third rows, this 50.00 transfer and the rent, and leaves the seed's
        // transfer and the giro payment.
        phone.tap("selected#2");
        phone.tap("selected#3");
        phone.tap("action_confirm");
        signWithPin("1234");
        // After paying, two rows remain: the seed's transfer and the giro payment.
        assertTrue(phoneOutput().contains("[toast] 2 of 2 payments have been paid; see the receipt"));
        // Savings gained 5000 hundredths, the 50.00 from the second row.
        assertEquals(10250000 + 5000, account("9090.2345678").path("balance").asLong());
        assertEquals(2, ((ListView) phone.find("android:list")).getCount());

        // the giro payment: its details, then deleted
        phone.tap("Nordvand A/S");
        assertTrue(phone.activity() instanceof OutboxDetailsActivityDK);
        assertEquals("456.00", text("giro_amount"));
        phone.menu("action_delete");
        phone.tap("android:button1");
        assertTrue(phone.activity() instanceof OutboxActivity);
        // With the giro payment deleted, only the seed's transfer is left.
        assertEquals(1, ((ListView) phone.find("android:list")).getCount());

        phone.menu("action_receipts");
        // Opens the first receipt row, the one covering the two payments just made.
        phone.tap("2 payments#1");
        assertTrue(phone.activity() instanceof OutboxReceiptPaymentsActivity);
        // The transfer shows as approved, and the rent, three days ahead, as waiting.
        assertTrue(phone.find("Waiting") != null && phone.find("Approved") != null);
        phone.tap("8.500,00");
        assertTrue(phone.activity() instanceof OutboxReceiptPaymentDetailsActivity);
        assertTrue(phone.find("Waiting for the payment date") != null);
    }

    @Test
    public void anOwnAccountTransferPaidFromTheOutboxWithoutSigningShowsOnTheDashboard() {
        logInAsJens();
        phone.tap("Payments");
        phone.menu("outbox_widget_action_view_all");
        // the seed's transfer of 500.00 from Budget to Savings today
        phone.tap("selected#1");
        // No signWithPin follows: this own-account transfer is paid without signing.
        phone.tap("action_confirm");
        phone.back();
        phone.tap("Day to day");
        // Budget lost 500.00 (65,123.45 to 64,623.45) and Savings gained it (102,500.00 to
        // 103,000.00).
        assertTrue(phone.find("64,623.45") != null);
        assertTrue(phone.find("103,000.00") != null);
    }

    @Test
    public void theCurrencyWidgetOpensTheConverterAndTheRateListMarksFavourites() {
        logInAsJens();
        phone.tap("Payments");
        phone.tap("US dollar");
        assertTrue(phone.activity() instanceof CurrencyActivity);
        // 10000 hundredths is 100.00 in the converter's starting currency.
        press("10000");
        assertEquals("100.00 DKK", text("amount"));
        assertEquals("14.53 USD", text("amountConverted"));
        // Swap reverses the direction and keeps the entered digits.
        phone.tap("Swap");
        assertEquals("100.00 USD", text("amount"));
        assertEquals("688.42 DKK", text("amountConverted"));

        phone.tap("action_show_currency_list");
        // Toggles the favourite mark on the second row before the list's favourites view is
        // switched.
        phone.tap("currencyListIsFavourit#2");
        phone.menu("action_favorites_off");
        assertTrue(phone.find("British pound") != null);
        assertNull(phone.find("Japanese yen"));
    }

    /**
     * Jens Hansen's login, answering the dashboard's first-login question about fingerprint login
     * as a person would before going on.
     */
    private void logInAsJens() {
        logIn("11223344", "1234");
        // Declines the dashboard's fingerprint-login question so that later taps reach the
        // dashboard.
        phone.tap("No thanks");
    }

    private String text(String id) {
        // Whatever is found under the id is cast to TextView; when find returns null, getText
        // throws NullPointerException.
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** 125.50 from Budget to Budget's own number, which the form refuses on the receiver. */
    private void payToTheSendersOwnAccount() {
        phone.tap("transfer_amount");
        press("12550");
        phone.tap("primary");
        phone.tap("transfer_receiver_accountid");
        // Budget's own number, 9090.1234567, without the dot.
        press("90901234567");
        phone.tap("primary");
        phone.menu("action_pay");
        assertEquals("You cannot transfer to the account you transfer from", error("transfer_receiver_accountid"));
    }

    private String error(String id) {
        CharSequence error = ((EditText) phone.find(id)).getError();
        // null means the field carries no error mark, which is how a cleared check is asserted.
        return error == null ? null : error.toString();
    }

    private JsonNode account(String id) {
        return server.find("accounts", "id", id);
    }

    private JsonNode lastMovement(String accountId) {
        JsonNode movements = account(accountId).path("movements");
        // The last array element is the latest movement; with no movements, get(-1) returns null.
        return movements.get(movements.size() - 1);
    }
}
