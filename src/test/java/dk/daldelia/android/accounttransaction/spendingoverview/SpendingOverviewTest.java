/*
 * Walks the spending overview from the dashboard widget. It starts on the current month and the
 * Budget account, moves to the previous month through the interval picker and adds Savings through
 * the account picker. It then opens a sub-category's movements. Months are computed from
 * YearMonth.now(), so the expected labels follow the same clock the app reads.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import dk.daldelia.android.accounttransaction.R;
import host.BankAppTest;

/**
 * The spending overview: from the dashboard widget to the chart and category list of a month,
 * another month from the interval picker, the accounts it covers, a sub-category's movements.
 */
public class SpendingOverviewTest extends BankAppTest {

    /**
     * Full English month name and four-digit year, the form the interval picker's label uses.
     */
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH);

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void monthsAccountsAndASubCategorysMovements() {
        logIn("11223344", "1234");
        phone.tap("Later");
        phone.menu("spending_widget_view_all_action");
        assertTrue(phone.activity() instanceof SpendingOverviewActivity);
        YearMonth now = YearMonth.now();
        assertEquals(now.format(MONTH), text("spending_interval_picker_label"));
        assertEquals("Budget", text("spending_account_picker_label"));
        assertNotNull(phone.find("spendingOverviewCategoryName"));

        // the month before, chosen by a tap on the picker's upper row
        phone.tap("spending_interval_picker_label");
        // OK starts disabled and is tapped only after the picker has moved.
        assertFalse(phone.find("OK").isEnabled());
        View picker = phone.find("numberPicker");
        long down = SystemClock.uptimeMillis();
        // A down and an up at the same point 10 ms apart make a tap, not a fling. A y of 5 pixels
        // lies in the picker's top row, which steps the value back by one month.
        picker.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, 5, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, picker.getWidth() / 2f, 5, 0));
        // The settle lets the picker finish moving before OK reads its value.
        phone.settle();
        phone.tap("OK");
        assertEquals(now.minusMonths(1).format(MONTH), text("spending_interval_picker_label"));

        // Savings is added to the overview's accounts
        phone.tap("spending_account_picker_label");
        phone.tap("Savings");
        phone.tap("Save");
        assertTrue(phoneOutput().contains("[toast] The accounts have been saved"));
        // The save is checked in the server data, where Savings must now be includedInSpending.
        for (JsonNode account : server.data.withArray("accounts")) {
            if ("9090.2345678".equals(account.path("id").asText())) {
                assertTrue(account.path("includedInSpending").asBoolean());
            }
        }
        // With both Budget and Savings chosen, the label no longer names a single account.
        assertEquals("All accounts", text("spending_account_picker_label"));

        phone.tap("Food");
        phone.tap("Groceries");
        assertTrue(phone.activity() instanceof SpendingOverviewMovementActivity);
        assertEquals("Groceries", text("header_twoline_textFirst"));
        // only the chosen month's movements
        ViewGroup list = (ViewGroup) phone.find("listViewPager");
        assertTrue(list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            String date = ((TextView) list.getChildAt(i).findViewById(R.id.date)).getText().toString();
            // Every row's date text, from its fourth character on, must be the previous month as
            // MM-yyyy; the first three characters are left out of the check.
            assertEquals(now.minusMonths(1).format(DateTimeFormatter.ofPattern("MM-yyyy")), date.substring(3));
        }
    }
}
