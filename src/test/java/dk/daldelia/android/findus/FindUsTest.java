package dk.daldelia.android.findus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import host.BankAppTest;

/**
 * Find us from the dashboard's widget: the seeded branches and ATMs in the list (nearest first)
 * and on the map, the filter, and a branch's details with call, mail and route handed to other apps.
 */
public class FindUsTest extends BankAppTest {

    @Test
    public void branchesAndAtmsShowInTheListAndOnTheMapAndABranchOpens() {
        logIn("11223344", "1234");
        phone.tap("Later");
        phone.tap("Contact");

        phone.menu("findus_widget_action_list");
        assertTrue(phone.activity() instanceof FindUsActivity);
        assertEquals("[ATM Central Station, Vesterbro branch, ATM Vesterbro, Nørrebro branch, Odense branch,"
            + " ATM Aarhus Station, Aarhus branch, ATM Aalborg]", names().toString());
        phone.menu("findUsAtm");
        assertEquals("[ATM Central Station, ATM Vesterbro, ATM Aarhus Station, ATM Aalborg]", names().toString());
        phone.menu("findUsBranch");
        assertEquals("[Vesterbro branch, Nørrebro branch, Odense branch, Aarhus branch]", names().toString());

        // a branch chosen in the list is shown on the map; its info window opens the details
        phone.tap("Vesterbro branch");
        assertEquals("Map", phone.activity().getTitle().toString());
        phone.tap("Vesterbro branch");
        phone.tap("Vesterbrogade 45");
        assertTrue(phone.activity() instanceof FindUsBranchDetailActivity);
        assertTrue(phone.find("Vesterbrogade 45, 1620 København V").isShown());
        assertTrue(phone.find("33 12 34 01").isShown());
        phone.tap("findus_branch_details_phone_action");
        phone.tap("findus_branch_details_email_action");
        phone.tap("findus_mapImage");
        assertTrue(phoneOutput().contains("tel:"));
        assertTrue(phoneOutput().contains("mailto:vesterbro@example.dk"));
        assertTrue(phoneOutput().contains("google.navigation:q="));
    }

    private List<String> names() {
        ListView list = (ListView) phone.find("findus_listview");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }
}
