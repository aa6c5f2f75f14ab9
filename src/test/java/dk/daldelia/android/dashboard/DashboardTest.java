/*
 * Checks the dashboard through both the phone's screens and the dashboard model that
 * DashboardDomainService holds, which widgetTitles and domain read directly. Tests log in through
 * the form and then follow tabs, widgets, the simple menu and logout. Widgets that are added are
 * checked to survive a restart and a fresh login. The last test switches the bank through the
 * appIdOverwrite preference and restarts, so that MobilebankAppConfiguration builds a different
 * configuration class.
 */
package dk.daldelia.android.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.accounttransaction.AccountTransactionListWidget;
import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.service.DashboardDomainService;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.login.login.LoginActivity;
import dk.daldelia.mobilebank.configuration.JutlanderConfiguration;
import dk.daldelia.mobilebank.configuration.LaanOgSparConfiguration;
import dk.daldelia.mobilebank.configuration.MobilebankAppConfiguration;
import host.BankAppTest;

/**
 * The dashboard and its ways out: tabs, widgets, the widget selector, badges and the menu; the
 * accessibility dashboard; logging out; the banks' own configurations.
 */
public class DashboardTest extends BankAppTest {

    @Test
    public void showsTabsAndWidgetsAndKeepsTheWidgetsChosen() {
        logIn("11223344", "1234");
        phone.tap("Later");
        // The Payments tab's badge count is read from the model, not from the view.
        assertEquals(3, domain(DomainTab.PAYMENTS).getBatchCount());

        phone.tap("Payments");
        assertNotNull(phone.find("Outbox"));
        phone.tap("Day to day");

        // pull to refresh shows what changed at the bank
        ((ObjectNode) server.data.at("/accounts/0")).put("name", "Household");
        // The bank's data is changed directly first, so the renamed account can only appear if the
        // pull fetches the data again.
        phone.pull("dashboardSwipeToRefresh");
        assertNotNull(phone.find("Household"));

        addAccountWidget("Savings");
        addAccountWidget("Car loan");
        assertEquals(List.of("Savings", "Car loan"), widgetTitles());

        phone.restart();
        phone.type("username", "11223344");
        phone.type("password", "1234");
        phone.tap("loginButton");
        // The two widgets must come back in the same order after a restart and a new login.
        assertEquals(List.of("Savings", "Car loan"), widgetTitles());

        phone.menu("action_remove_widget");
        phone.settle(2000);
        assertEquals(List.of("Car loan"), widgetTitles());
        // phone.menu returns whether the item was found, so this confirms the dashboard's menu is
        // reachable after the removal.
        assertTrue(phone.menu("Settings"));
    }

    @Test
    public void theSimpleMenuListsTheWidgetsActions() {
        logIn("11223344", "1234");
        phone.tap("Later");
        phone.menu("Settings");
        phone.tap("Simple menu");
        assertTrue(phone.activity() instanceof AccessibilityActivity);
        // The Accounts row in the simple menu shows the count 1 in its counterBatch view, found
        // through the label's parent.
        assertEquals("1", ((TextView) ((View) phone.find("Accounts").getParent()).findViewById(R.id.counterBatch)).getText().toString());

        phone.tap("Cards");
        assertFalse(phone.activity() instanceof AccessibilityActivity);
        phone.back();
        // Two backs leave the card screen and the simple menu, and OK confirms the logout that
        // follows.
        phone.back();
        phone.tap("OK");
        assertFalse(MobilebankApplication.isLoggedIn());

        // the app now starts in the simple menu, which asks about the fingerprint after the login
        // (on a phone where the question is still unanswered)
        PreferenceUtils.editPreferences(editor -> editor.putBoolean(
            PreferenceUtils.PreferenceKeys.userPromptedForEnableFingerprintLoginOnFirstLaunch.name(), false));
        // The flag was cleared above, so the question is unanswered again before this restart.
        phone.restart();
        phone.type("username", "11223344");
        phone.type("password", "1234");
        phone.tap("loginButton");
        assertTrue(phone.activity() instanceof AccessibilityActivity);
        assertNotNull(phone.find("Log in with fingerprint?"));
    }

    @Test
    public void logsOutFromTheMenuWithBackAndWhenIdle() throws Exception {
        logIn("11223344", "1234");
        phone.tap("Later");
        phone.menu("Log out");
        phone.tap("OK");
        assertFalse(MobilebankApplication.isLoggedIn());
        assertTrue(phone.activity() instanceof LoginActivity);

        login();
        phone.back();
        phone.tap("OK");
        assertFalse(MobilebankApplication.isLoggedIn());
        assertTrue(phone.menu("Log in"));

        login();
        // the last request was eleven minutes ago: the logout timer's check ends the session
        Field lastRequest = SessionHandler.class.getDeclaredField("dateLastServerRequest");
        lastRequest.setAccessible(true);
        lastRequest.set(AbstractService.getSessionHandler(), System.currentTimeMillis() - 11 * 60 * 1000);
        assertTrue(MobilebankApplication.getMobilbankApplication().checkLogoutAndRestart());
        phone.settle();
        assertFalse(MobilebankApplication.isLoggedIn());
        assertTrue(phone.activity() instanceof LoginActivity);
    }

    @Test
    public void startsAndLogsInUnderEachBanksConfiguration() {
        // past the welcome pages and the operational notice, which a restart does not show again
        phone.tap("Log in");
        phone.tap("OK");
        // the banks with a dashboard of their own (the Faroese configuration starts in SettingsTest)
        Class<?>[] configurations = {LaanOgSparConfiguration.class, JutlanderConfiguration.class};
        String[] ids = {"0400", "9217"};
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            // The preference is read again on each restart, which builds the matching
            // configuration, checked against configurations[i]. The id is a new local on each pass
            // so the lambda can capture it.
            PreferenceUtils.editPreferences(editor -> editor.putString(PreferenceUtils.PreferenceKeys.appIdOverwrite.name(), id));
            phone.restart();
            assertEquals(configurations[i], MobilebankAppConfiguration.getInstance().getClass());
            login();
            assertTrue(id, MobilebankApplication.isLoggedIn());
            // Either start screen is accepted, but the bank's dashboard domains must have been
            // loaded.
            assertTrue(id, phone.activity() instanceof DashboardActivity || phone.activity() instanceof AccessibilityActivity);
            assertFalse(id, DashboardDomainService.getDashboardDomains().isEmpty());
        }
    }

    /**
     * Fills the login form, and declines the fingerprint offer only when it appears.
     */
    private void login() {
        phone.type("username", "11223344");
        phone.type("password", "1234");
        phone.tap("loginButton");
        if (phone.find("Later") != null) {
            phone.tap("Later");
        }
    }

    /** Adds an account's movements to the dashboard through the selector sheet. */
    private void addAccountWidget(String account) {
        phone.tap("Add account widget");
        // Only rows the sheet has laid out are searched, and each row whose name matches is
        // clicked. A name with no row does nothing here, so that failure shows later, in
        // widgetTitles.
        ViewGroup sheet = (ViewGroup) phone.find("bottomsheetRecyclerView");
        for (int i = 0; i < sheet.getChildCount(); i++) {
            View row = sheet.getChildAt(i);
            if (account.equals(((TextView) row.findViewById(R.id.listItemStartTop)).getText().toString())) {
                row.performClick();
            }
        }
        phone.settle();
    }

    /** The account movement widgets on the default tab, top to bottom. */
    private static List<String> widgetTitles() {
        List<String> titles = new ArrayList<>();
        // Reads the model's widget list for the default tab, so the order is the dashboard's own
        // and only account-transaction widgets count. Each title is the name stored in the
        // widget's arguments.
        for (dk.daldelia.android.dashboard.model.DomainWidget widget : domain(DomainTab.DAY_2_DAY).getDomainWidgets()) {
            if (widget.getType() == dk.daldelia.android.dashboard.model.DomainWidget.Type.ACCOUNT_TRANSACTION) {
                titles.add(String.valueOf(widget.getArguments().get(AccountTransactionListWidget.ARGUMENT_NAME)));
            }
        }
        return titles;
    }

    /**
     * Returns null when no domain has the tab, so a caller such as getBatchCount fails at once.
     */
    private static DashboardDomain domain(DomainTab tab) {
        for (DashboardDomain domain : DashboardDomainService.getDashboardDomains()) {
            if (domain.getDomainTab() == tab) {
                return domain;
            }
        }
        return null;
    }
}
