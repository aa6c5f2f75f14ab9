/*
 * Adds an account-transactions widget for Savings through the dashboard's selector, then follows
 * each of the widget's ways out: a movement's details, the full movement list, a transfer and the
 * widget's removal. Each of these is followed by back, so the next one starts again on the
 * dashboard.
 */
package dk.daldelia.android.accounttransaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import dk.daldelia.android.transfer.TransferActivityNoWizard;
import host.BankAppTest;

/**
 * The "add account widget" widget on the dashboard and the account-transactions widget it adds:
 * the account's balance and latest movements, its menu.
 */
public class AccountTransactionListWidgetTest extends BankAppTest {

    @Test
    public void addAnAccountWidgetOpenItsMovementsAndRemoveIt() {
        logIn("11223344", "1234");
        phone.tap("Later");
        phone.tap("Add account widget");
        assertTrue(phone.find("Select account").isShown());
        phone.tap("Savings#2");
        assertEquals("Savings", ((TextView) phone.find("widgetTitle")).getText().toString());
        // The widget's summary shows the account's balance, 102,500.00, in its end-top text.
        assertEquals("102,500.00", ((TextView) phone.find("summaryContainer").findViewById(R.id.listItemEndTop)).getText().toString());

        phone.tap("Transfer from Budget");
        assertTrue(phone.activity() instanceof MovementDetailsActivity);
        assertEquals("Transfer from Budget", ((TextView) phone.find("header_twoline_textFirst")).getText().toString());
        phone.back();
        phone.menu("action_show_all");
        assertTrue(phone.activity() instanceof AccountMovementActivity);
        assertEquals("Savings", phone.activity().getTitle().toString());
        phone.back();
        phone.menu("action_create_transfer");
        assertTrue(phone.activity() instanceof TransferActivityNoWizard);
        phone.back();

        // Removing the widget drops its summary and brings the add-widget entry back.
        phone.menu("action_remove_widget");
        assertNull(phone.find("summaryContainer"));
        assertTrue(phone.find("Add account widget").isShown());
    }
}
