/*
 * Logs in and opens the mortgage loans screen, then checks that the list shows a loan's number,
 * address and amount. It then opens one loan and checks its details screen through the header text
 * and the value beside the remaining-debt label.
 */
package dk.daldelia.android.totalkredit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import host.BankAppTest;

/** The mortgage loans of the Totalkredit widget: the list and a loan's details. */
public class TotalkreditTest extends BankAppTest {

    @Test
    public void mortgageLoansAndALoansDetails() {
        logIn("11223344", "1234");
        // Dismisses a prompt after login so that the menu entry can be tapped.
        phone.tap("Later");
        phone.tap("Mortgage loans");
        assertTrue(phone.activity() instanceof TotalkreditActivity);
        assertNotNull(phone.find("Loan 12345679"));
        assertNotNull(phone.find("Main Street 12, 8000 Aarhus"));
        assertNotNull(phone.find("1.850.000,00"));

        phone.tap("Loan 12345678");
        assertTrue(phone.activity() instanceof TotalkreditMortgageLoanDetailsActivity);
        assertEquals("Main Street 12, 8000 Aarhus", ((TextView) phone.find("header_oneline_text")).getText().toString());
        // The label and its value sit in the same row, so the value is found through the label's
        // parent.
        View row = (View) phone.find("Remaining debt").getParent();
        assertEquals("1.850.000,00 DKK", ((TextView) row.findViewById(R.id.rowValue)).getText().toString());
    }
}
