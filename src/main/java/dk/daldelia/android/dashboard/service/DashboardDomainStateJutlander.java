/*
 * Supplies the fixed dashboard layouts for one variant of the app: four tabs of widgets for a
 * signed-in user, and one tab for a user who is not. Each call to either method builds new domain
 * and widget lists. Most widgets come from DomainWidget.createWidget with only a type. The
 * day-to-day and contacts tabs also hold web-view widgets built with the full constructor around
 * one of four argument maps. The constructor fills those maps, which are static and shared by
 * every instance.
 */
package dk.daldelia.android.dashboard.service;

import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DashboardDomainStateJutlander implements DashboardDomainState {

    /**
     * Keys used in all four argument maps, one entry for the address and one for the title.
     */
    private static final String CUSTOM_URL_KEY = "url";
    private static final String CUSTOM_TITLE_KEY = "title";
    /**
     * One address for each web-view slot: a top slot and a middle slot in the day-to-day tab, and
     * the same two in the contacts tab.
     */
    private static final String CUSTOM_URL_OVERVIEW_TOP = "https://www2.widgets-one.example/mobile/widget/overview-top";
    private static final String CUSTOM_URL_OVERVIEW_MIDDLE = "https://www2.widgets-one.example/mobile/widget/overview-middle";
    private static final String CUSTOM_URL_CONTACT_TOP = "https://www2.widgets-one.example/mobile/widget/contact-top";
    private static final String CUSTOM_URL_CONTACT_MIDDLE = "https://www2.widgets-one.example/mobile/widget/contact-middle";

    /**
     * Static, so all instances share them, and each constructor call replaces all four with new
     * maps holding the same two entries. getDefaultDomains reads them, and because it is an
     * instance method a constructor has always run first, so the fields are never null when it
     * does.
     */
    private static HashMap<String, Object> arguments_overview_top;
    private static HashMap<String, Object> arguments_overview_middle;
    private static HashMap<String, Object> arguments_contact_top;
    private static HashMap<String, Object> arguments_contact_middle;

    /**
     * Builds one two-entry map for each web-view slot, pairing the title key with a title and the
     * url key with that slot's address constant.
     */
    public DashboardDomainStateJutlander() {
        arguments_overview_top = new HashMap<>();
        arguments_overview_top.put(CUSTOM_TITLE_KEY, "");
        arguments_overview_top.put(CUSTOM_URL_KEY, CUSTOM_URL_OVERVIEW_TOP);
        arguments_overview_middle = new HashMap<>();
        arguments_overview_middle.put(CUSTOM_TITLE_KEY, "");
        arguments_overview_middle.put(CUSTOM_URL_KEY, CUSTOM_URL_OVERVIEW_MIDDLE);
        arguments_contact_top = new HashMap<>();
        arguments_contact_top.put(CUSTOM_TITLE_KEY, "");
        arguments_contact_top.put(CUSTOM_URL_KEY, CUSTOM_URL_CONTACT_TOP);
        arguments_contact_middle = new HashMap<>();
        arguments_contact_middle.put(CUSTOM_TITLE_KEY, "");
        arguments_contact_middle.put(CUSTOM_URL_KEY, CUSTOM_URL_CONTACT_MIDDLE);
    }

    /**
     * Builds four tabs in a fixed order: investment, payments, day-to-day, contacts. Only
     * day-to-day is created with the third DashboardDomain argument true. Each widget list keeps
     * the order of its adds.
     */
    @Override
    public List<DashboardDomain> getDefaultDomains() {
        List<DashboardDomain> domains = new ArrayList<>();

        // INVESTMENT
        List<DomainWidget> investmentWidgets = new ArrayList<>();
        investmentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SECURITY_SEARCH));
        investmentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CUSTODIES));
        investmentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SECURITY_TRADE));
        investmentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.ORDERS));
        investmentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SECURITY_FAV_LIST));
        investmentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MARKETS));
        domains.add(new DashboardDomain(DomainTab.INVESTMENT, investmentWidgets, false));

        // PAYMENTS
        List<DomainWidget> paymentWidgets = new ArrayList<>();
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.OUTBOX));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT_AGREEMENTS));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));
        domains.add(new DashboardDomain(DomainTab.PAYMENTS, paymentWidgets, false));

        // DAY TO DAY
        List<DomainWidget> day2dayWidgets = new ArrayList<>();
        // Built with the full constructor instead of createWidget so it can carry an argument map.
        // With the adds that follow, day-to-day ends with seven widgets, and the web views sit at
        // index 0 (top map) and index 3 (middle map).
        day2dayWidgets.add(new DomainWidget(null, DomainWidget.Type.CUSTOM_WEBVIEW, arguments_overview_top, false, true));
        day2dayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.NEW_TRANSACTION_LIST));
        day2dayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.ACCOUNT_LIST));
        day2dayWidgets.add(new DomainWidget(null, DomainWidget.Type.CUSTOM_WEBVIEW, arguments_overview_middle, false, true));
        day2dayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.WALLET));
        day2dayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.TOTALKREDIT));
        day2dayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SPENDING_OVERVIEW));
        // The only tab in this method passed true as the third argument.
        domains.add(new DashboardDomain(DomainTab.DAY_2_DAY, day2dayWidgets, true));

        // CONTACTS
        List<DomainWidget> contactWidgets = new ArrayList<>();
        // Same pattern as day-to-day: the contacts tab's seven widgets have web views at index 0
        // and index 3, fed the contact top and middle maps.
        contactWidgets.add(new DomainWidget(null, DomainWidget.Type.CUSTOM_WEBVIEW, arguments_contact_top, false, true));
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.BLOCK_CARD));
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_THREAD));
        contactWidgets.add(new DomainWidget(null, DomainWidget.Type.CUSTOM_WEBVIEW, arguments_contact_middle, false, true));
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.VIDEO_MEETING));
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_SERVICE));
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.FINDUS));
        domains.add(new DashboardDomain(DomainTab.CONTACTS, contactWidgets, false));

        return domains;
    }

    /**
     * For a user who is not signed in: a single tab of three widgets, created with the third
     * argument true.
     */
    @Override
    public List<DashboardDomain> getUnathorizedDomains() {
        List<DashboardDomain> domains = new ArrayList<>();
        List<DomainWidget> widgets;

        // NOT AUTENTICATED
        widgets = new ArrayList<>();
        widgets.add(DomainWidget.createWidget(DomainWidget.Type.BLOCK_CARD));
        widgets.add(DomainWidget.createWidget(DomainWidget.Type.FINDUS));
        widgets.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));
        domains.add(new DashboardDomain(DomainTab.UNAUTHORIZED, widgets, true));

        return domains;
    }

}
