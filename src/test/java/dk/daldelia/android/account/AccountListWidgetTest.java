package dk.daldelia.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import dk.daldelia.android.accounttransaction.AccountMovementActivity;
import host.BankAppTest;

/**
 * The accounts widget on the dashboard, its menu (full screen, favourites, enrolment) and the
 * account list screen.
 */
public class AccountListWidgetTest extends BankAppTest {

    /** The first line of each row of a list (the account names). */
    static List<String> names(View list) {
        return names(list, R.id.listItemStartTop);
    }

    /** The text of the given view in each row of a list. */
    static List<String> names(View list, int id) {
        List<String> names = new ArrayList<>();
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView first = group.getChildAt(i).findViewById(id);
            names.add(first != null ? first.getText().toString() : null);
        }
        return names;
    }

    private View accountsWidget() {
        View view = phone.find("accountListWidgetRecyclerView");
        while (view.getId() != R.id.widgetPaddingContainer) {
            view = (View) view.getParent();
        }
        return view;
    }

    private JsonNode findAccount(String id) {
        for (JsonNode account : server.data.withArray("accounts")) {
            if (id.equals(account.path("id").asText())) {
                return account;
            }
        }
        return null;
    }

    /** Jens Hansen's dashboard, the offer of fingerprint login declined. */
    private void logIn() {
        logIn("11223344", "1234");
        phone.tap("Later");
    }

    @Test
    public void widgetShowsThreeAccountsTheEnrollBadgeEnrolsAndShowsAllInFullScreen() {
        logIn();
        assertEquals(List.of("Budget", "Savings", "Car loan"), names(phone.find("accountListWidgetRecyclerView")));
        // one account of the agreement can be enrolled: a badge and the menu item
        View badge = accountsWidget().findViewById(R.id.widgetCounterBatch);
        assertNotNull(badge.getBackground());
        Toolbar toolbar = accountsWidget().findViewById(R.id.widgetToolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_enroll_accounts).isVisible());

        phone.menu("Enroll accounts");
        assertTrue(phone.activity() instanceof EnrollAccountsActivity);
        assertFalse(phone.find("primary").isEnabled());
        phone.tap("9090 4567801");
        phone.tap("Enroll");
        assertTrue(phoneOutput().contains("[toast] 1 account(s) enrolled"));
        assertTrue(findAccount("9090.4567801").path("enrolled").asBoolean());

        // back on the dashboard: still three rows, no badge and no enroll item
        phone.settle(3000);
        assertEquals(3, names(phone.find("accountListWidgetRecyclerView")).size());
        assertNull(accountsWidget().findViewById(R.id.widgetCounterBatch).getBackground());
        assertFalse(toolbar.getMenu().findItem(R.id.action_enroll_accounts).isVisible());

        phone.tap("action_full_screen");
        assertEquals(List.of("Budget", "Savings", "Car loan", "Child savings"), names(phone.find("accountListWidgetRecyclerView")));
        phone.tap("Child savings");
        assertTrue(phone.activity() instanceof AccountMovementActivity);
        assertEquals("Child savings", phone.activity().getTitle().toString());
    }

    @Test
    public void favouritesReplaceTheFirstThreeAccountsAndDraggingReorders() throws Exception {
        logIn();
        phone.menu("Select accounts");
        assertTrue(phone.activity() instanceof FavoriteAccountsActivity);
        assertFalse(phone.find("primary").isEnabled());
        phone.tap("Car loan");
        phone.tap("Savings");
        phone.tap("Savings");
        assertTrue(phone.find("primary").isEnabled());
        // Savings dragged onto the first row (a long press, then the finger moves up past the list's top)
        phone.drag("Savings", "Budget");
        RecyclerView list = (RecyclerView) phone.find("favorite_accounts_recyclerView");
        assertEquals(List.of("Savings", "Budget", "Car loan"), names(list, R.id.accountName));
        phone.tap("Save");
        phone.settle(3000);
        assertEquals(List.of("Car loan"), names(phone.find("accountListWidgetRecyclerView")));

        // the full-screen mode still shows every account, in the new order
        phone.tap("action_full_screen");
        assertEquals(List.of("Savings", "Budget", "Car loan"), names(phone.find("accountListWidgetRecyclerView")));
    }

    @Test
    public void accountListScreenFromTheSimpleMenu() {
        logIn();
        phone.menu("Settings");
        phone.tap("Simple menu");
        phone.settle(3000);
        phone.tap("Accounts");
        assertTrue(phone.activity() instanceof AccountListActivity);
        assertEquals(List.of("Budget", "Savings", "Car loan"), names(phone.find("accountListWidgetRecyclerView")));
        assertNotNull(phone.find("action_enroll"));
        phone.tap("Savings");
        assertTrue(phone.activity() instanceof AccountMovementActivity);
        assertEquals("Savings", phone.activity().getTitle().toString());
    }
}
