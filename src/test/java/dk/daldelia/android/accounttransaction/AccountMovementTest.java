/*
 * Drives the account movement screens through the phone helper and checks both what is shown and
 * what the server's JSON data holds afterwards. Each test logs in, declines the fingerprint offer
 * and opens the Budget account from the dashboard. The account and entry helpers search the
 * server's accounts array by id, so a test can prove that a rename, a stop or a deletion reached
 * the bank. The movements helper reads the pager's adapter to get the list in display order.
 * Balances are held on the server in hundredths and shown with two decimals, so 6512345 is the
 * 65,123.45 in the header.
 */
package dk.daldelia.android.accounttransaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import dk.daldelia.android.accounttransaction.model.AccountTransaction;
import dk.daldelia.android.accounttransaction.spendingoverview.recategorization.SpendingOverviewRecategorizationListActivity;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.payment.giro.GiroActivity;
import dk.daldelia.android.transfer.TransferActivityNoWizard;
import host.BankAppTest;

/**
 * An account's movements (reached from the accounts widget), its menu, a movement's details and
 * the future payments.
 */
public class AccountMovementTest extends BankAppTest {

    /**
     * Linear search of the server's accounts array, comparing ids as text (e.g. 9090.1234567);
     * returns null when no account has the id.
     */
    private JsonNode account(String id) {
        for (JsonNode account : server.data.withArray("accounts")) {
            if (id.equals(account.path("id").asText())) {
                return account;
            }
        }
        return null;
    }

    /**
     * Looks an entry up by id in one of an account's arrays, movements or futurePayments. The
     * account must exist, since a null from account fails at path. A missing entry gives null,
     * which the future-payment tests use to prove a payment was removed.
     */
    private JsonNode entry(String accountId, String list, String id) {
        for (JsonNode entry : account(accountId).path(list)) {
            if (id.equals(entry.path("id").asText())) {
                return entry;
            }
        }
        return null;
    }

    /** The texts of the movements the open account page holds, in the list's order. */
    private List<String> movements() {
        // Reads the adapter behind the pager rather than the rows on screen, so every loaded
        // movement is counted. Groups are walked in order and their children in order. Only
        // MOVEMENT rows are kept, so rows of any other transaction type do not shift the indices
        // the tests check.
        ExpandableListAdapter adapter = ((ExpandableListViewPager) phone.find("listViewPager")).getExpandableListAdapter();
        List<String> texts = new ArrayList<>();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                AccountTransaction movement = (AccountTransaction) adapter.getChild(group, child);
                if (movement.getTransactionType() == AccountTransaction.TransactionType.MOVEMENT) {
                    texts.add(movement.getText());
                }
            }
        }
        return texts;
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** Jens Hansen's dashboard, the offer of fingerprint login declined. */
    private void logIn() {
        logIn("11223344", "1234");
        phone.tap("Later");
    }

    @Test
    public void movementsWithReservationsAndOlderPagesWhenPulledAtTheEnd() {
        logIn();
        phone.tap("Budget");
        assertTrue(phone.activity() instanceof AccountMovementActivity);
        assertEquals("65,123.45", text("header_threeline_textSecond"));
        assertEquals("68,424.45", text("header_threeline_textFourth"));
        assertNotNull(phone.find("Reserved amounts"));
        // The reserved total sits in the secondText view of the row labelled Reserved amounts,
        // reached through the label's parent.
        assertEquals("-1,699.00", ((TextView) ((android.view.View) phone.find("Reserved amounts").getParent()).findViewById(R.id.secondText)).getText().toString());
        assertNotNull(phone.find("Online shop"));
        // the first page: the last 30 days, newest first
        List<String> firstPage = movements();
        assertEquals("Netto", firstPage.get(0));
        assertEquals("Home insurance", firstPage.get(firstPage.size() - 1));
        // Restaurant Havnen lies before the first 30 days, so it must be absent until the older
        // page is loaded.
        assertFalse(firstPage.contains("Restaurant Havnen"));

        // at the end of the list, pulling up loads the 30 days before
        phone.pull("up listViewPager");
        List<String> twoPages = movements();
        // The older page is appended: the first page must stay an unchanged prefix of the longer
        // list, and the new movement comes only after it.
        assertEquals(firstPage, twoPages.subList(0, firstPage.size()));
        assertTrue(twoPages.contains("Restaurant Havnen"));

        // the menu's transfer and bill payment start from this account
        phone.menu("Transfer");
        // Each menu entry opens its own screen, and back returns to the movements so the next menu
        // call finds the same account's menu.
        assertTrue(phone.activity() instanceof TransferActivityNoWizard);
        phone.back();
        phone.menu("Pay a bill");
        assertTrue(phone.activity() instanceof GiroActivity);
        phone.back();

        phone.tap("Online shop");
        // The reservation opens reservation details, not movement details; its -1,299.00 is part
        // of the -1,699.00 reserved total above.
        assertTrue(phone.activity() instanceof ReservationDetailsActivity);
        assertEquals("Online shop", text("header_twoline_textFirst"));
        assertEquals("-1,299.00", text("header_twoline_textSecond"));
    }

    @Test
    public void renameAnAccountAndReadItsTerms() {
        logIn();
        phone.tap("Budget");
        phone.tap("Rename account");
        assertTrue(phone.activity() instanceof AccountMovementUpdateNameActivity);
        // Save starts disabled on the empty rename form.
        assertFalse(phone.find("primary").isEnabled());
        phone.type("text", "Household");
        phone.tap("Save");
        // The rename shows a toast, changes the name in the server data and returns to the
        // movements under the new title.
        assertTrue(phoneOutput().contains("[toast] The account is now called Household"));
        assertEquals("Household", account("9090.1234567").path("name").asText());
        assertTrue(phone.activity() instanceof AccountMovementActivity);
        assertEquals("Household", phone.activity().getTitle().toString());

        phone.menu("Account terms");
        assertTrue(phone.activity() instanceof AccountTermsActivity);
        assertNotNull(phone.find("Interest"));
        // The overdraft interest is read from the rowValue view beside its label.
        assertEquals("12.75 %", ((TextView) ((android.view.View) phone.find("Overdraft interest").getParent()).findViewById(R.id.rowValue)).getText().toString());

        // the accounts widget shows the new name
        phone.back();
        // Two backs leave the terms and the movements. The settle lets the dashboard reload before
        // the widget is searched for the new name and the old one is checked gone.
        phone.back();
        phone.settle(3000);
        assertNotNull(phone.find("Household"));
        assertNull(phone.find("Budget"));

        // the bank refuses to rename the loan: its name stays
        phone.tap("Car loan");
        phone.tap("Rename account");
        phone.type("text", "House");
        phone.tap("Save");
        // The refusal is shown on the rename screen, and the data check proves the server kept the
        // loan's name.
        assertNotNull(phone.find("The account cannot be renamed"));
        assertEquals("Car loan", account("9090.3456780").path("name").asText());
        // saving can be tried again
        assertTrue(phone.find("primary").isEnabled());
        // and every screen still shows its old name
        phone.back();
        phone.back();
        phone.back();
        // The favourites selector lists account names too, so this checks that a further screen
        // kept Car loan.
        phone.menu("action_select_accounts");
        assertNotNull(phone.find("Car loan"));
    }

    @Test
    public void movementDetailsOwnTextAndCategory() {
        logIn();
        phone.tap("Budget");
        // Netto is the newest movement on the first page, and its details show the sub-category
        // Groceries.
        phone.tap("Netto");
        assertTrue(phone.activity() instanceof MovementDetailsActivity);
        assertEquals("Netto", text("header_twoline_textFirst"));
        assertEquals("Groceries", text("spendingSubCategoryLabel"));
        assertNotNull(phone.find("00048220"));

        phone.tap("Edit text");
        assertTrue(phone.activity() instanceof MovementDetailsUpdateActivity);
        phone.type("text", "Weekly groceries");
        phone.tap("Save");
        assertTrue(phone.activity() instanceof MovementDetailsActivity);
        assertEquals("Weekly groceries", text("header_twoline_textFirst"));
        // The edited text is stored as the movement's ownText, and the details header shows it in
        // place of Netto.
        assertEquals("Weekly groceries", entry("9090.1234567", "movements", "m1").path("ownText").asText());

        phone.tap("spendingCategoryHeader");
        assertTrue(phone.activity() instanceof SpendingOverviewRecategorizationListActivity);
        // saving is offered once another sub-category is chosen
        assertNull(phone.find("Save"));
        // Choosing a sub-category and saving stores its id on the movement and returns to the
        // movements list, not to the details. The toast names the movement by its edited text.
        phone.tap("Restaurants and cafes");
        phone.tap("Save");
        assertTrue(phoneOutput().contains("[toast] Weekly groceries has been moved to Restaurants and cafes"));
        assertEquals(32, entry("9090.1234567", "movements", "m1").path("subCategoryId").asInt());
        assertTrue(phone.activity() instanceof AccountMovementActivity);
    }

    @Test
    public void futurePaymentsStopAndRestore() {
        logIn();
        phone.tap("Budget");
        phone.tap("Future payments");
        // The total of all future payments is read beside the Future payments label. It is the sum
        // of the three payments f1, f2 and f3 handled below.
        assertEquals("-10,849.00", ((TextView) ((android.view.View) phone.find("Future payments").getParent()).findViewById(R.id.secondText)).getText().toString());
        phone.tap("Monthly savings");
        assertTrue(phone.activity() instanceof FuturePaymentDetailsActivity);
        phone.tap("Stop");
        // Stopping sets stopped to true in the server data, and the details then offer Restore
        // instead of Pay now.
        assertTrue(entry("9090.1234567", "futurePayments", "f1").path("stopped").asBoolean());
        assertNotNull(phone.find("Stopped"));
        assertNotNull(phone.find("Restore"));
        assertNull(phone.find("Pay now"));

        // back in the list, the payment shows as stopped
        phone.back();
        // The list is opened again so it is built from the reloaded data, where the stopped
        // payment's row carries the Stopped: prefix.
        phone.tap("Future payments");
        assertNotNull(phone.find("Stopped: Monthly savings"));
        phone.tap("Stopped: Monthly savings");
        phone.tap("Restore");
        // Restore sets stopped back to false on the same entry.
        assertFalse(entry("9090.1234567", "futurePayments", "f1").path("stopped").asBoolean());
    }

    @Test
    public void futurePaymentsPayNowAndDelete() {
        logIn();
        phone.tap("Budget");
        phone.tap("Future payments");
        // paying a card payment takes no clearing choice
        phone.tap("Phone bill");
        // Phone bill is f2. Paying it removes the entry and takes 349.00 off the balance: 6512345
        // - 34900 = 6477445, shown as 64,774.45.
        phone.tap("Pay now");
        assertTrue(phoneOutput().contains("[toast] The payment has been paid (Standard)"));
        assertNull(entry("9090.1234567", "futurePayments", "f2"));
        assertEquals(6512345 - 34900, account("9090.1234567").path("balance").asLong());

        // paying to an account asks for the clearing
        assertEquals("Rent", text("header_twoline_textFirst"));
        phone.tap("Pay now");
        // Paying to an account opens the clearing choice, and Instant transfer is reported back as
        // Express.
        assertTrue(phone.activity() instanceof FuturePaymentClearingChoiceActivity);
        phone.tap("Instant transfer");
        phone.tap("OK");
        assertTrue(phoneOutput().contains("[toast] The payment has been paid (Express)"));
        assertNull(entry("9090.1234567", "futurePayments", "f3"));

        // Delete removes the payment now shown, the last one left, so the account's futurePayments
        // array ends up empty.
        phone.menu("Delete");
        assertTrue(phoneOutput().contains("[toast] The payment has been deleted"));
        assertEquals(0, account("9090.1234567").path("futurePayments").size());
        // the last one gone, the movements show the new balance
        assertTrue(phone.activity() instanceof AccountMovementActivity);
        // Both paid amounts are off the balance: 65,123.45 - 349.00 - 8,500.00 = 56,274.45, so the
        // rent paid was 8,500.00.
        assertEquals("56,274.45", text("header_threeline_textSecond"));
    }

    @Test
    public void futurePaymentsShowTheReloadedList() {
        logIn();
        phone.tap("Budget");
        phone.tap("Future payments");
        phone.tap("Monthly savings");
        phone.menu("Delete");
        assertTrue(phoneOutput().contains("[toast] The payment has been deleted"));
        // made again after the reload, the pager holds the two payments left
        phone.recreate();
        assertEquals(2, ((ViewPager) phone.find("taskActivityViewPager")).getAdapter().getCount());

        // opened for one payment by its key: once it is deleted, the reloaded list no longer holds
        // it and the screen closes
        phone.back();
        // The key names the account and the payment, so the screen is launched for that single
        // payment rather than from the list.
        EntityKey key = new EntityKey();
        key.put("accountId", "9090.1234567");
        key.put("paymentId", "f3");
        phone.activity().startActivity(FuturePaymentDetailsActivity.getLauncherIntent(phone.activity(), key));
        phone.settle();
        assertEquals("Rent", text("header_twoline_textFirst"));
        phone.menu("Delete");
        assertNull(entry("9090.1234567", "futurePayments", "f3"));
        // phone.screen() is the failure message, describing what is on screen when another
        // activity is showing.
        assertTrue(phone.screen(), phone.activity() instanceof AccountMovementActivity);
    }
}
