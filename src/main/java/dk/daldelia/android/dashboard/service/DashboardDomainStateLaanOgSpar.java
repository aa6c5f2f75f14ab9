/*
 * Supplies the fixed dashboard layouts for another variant: four tabs for a signed-in user, and
 * one tab for a user who is not. Each call builds new lists, with widgets made from a type through
 * DomainWidget.createWidget. The exception is two web-view widgets of a variant-specific type,
 * which both wrap the single argument map the constructor fills. That map is static and holds only
 * an address, under the url key, with no title entry.
 */
package dk.daldelia.android.dashboard.service;

import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DashboardDomainStateLaanOgSpar implements DashboardDomainState {

    /**
     * Static and shared by every instance. Each constructor call replaces it with a new one-entry
     * map. Both web-view widgets in getDefaultDomains receive this same map object, so a change to
     * it reaches both.
     */
    private static HashMap<String, Object> arguments;
    public DashboardDomainStateLaanOgSpar() {
        arguments = new HashMap<>();
        arguments.put("url", "https://portal.savings-two.example/site/content/medie/pictures/diverse/ring-skriv-book");
    }

    /**
     * A single tab for a user who is not signed in, created with the third argument true and
     * holding three widgets in the order of their adds.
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

    /**
     * Tabs come in the order investment, payments, day-to-day, contacts. Only day-to-day is given
     * true as the third DashboardDomain argument.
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
        // Web-view widget at the head of day-to-day, built directly so it can carry the argument
        // map. It differs from the contacts web view only in its fourth constructor argument,
        // which is true here and false there.
        day2dayWidgets.add(new DomainWidget(null, DomainWidget.Type.CUSTOM_WEBVIEW_LAANOGSPAR, arguments, true, true));
        day2dayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.ACCOUNT_LIST));
        day2dayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.WALLET));
        day2dayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.TOTALKREDIT));
        day2dayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SPENDING_OVERVIEW));
        // Day-to-day ends with five widgets, the web view first.
        domains.add(new DashboardDomain(DomainTab.DAY_2_DAY, day2dayWidgets, true));

        // CONTACTS
        List<DomainWidget> contactWidgets = new ArrayList<>();
        // Same type and same map as the day-to-day web view. It is placed first among the contacts
        // tab's six widgets.
        contactWidgets.add(new DomainWidget(null, DomainWidget.Type.CUSTOM_WEBVIEW_LAANOGSPAR, arguments, false, true));
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.BLOCK_CARD));
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_THREAD));
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.VIDEO_MEETING));
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_SERVICE));
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.FINDUS));
        domains.add(new DashboardDomain(DomainTab.CONTACTS, contactWidgets, false));

        return domains;
    }

}
