/*
 * Supplies the fixed dashboard layouts for one variant of the app: three tabs for a signed-in
 * user, and one tab for a user who is not. Every widget is made from its type alone through
 * DomainWidget.createWidget, so the class holds no fields or argument maps. Each call returns new
 * lists.
 */
package dk.daldelia.android.dashboard.service;

import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;

import java.util.ArrayList;
import java.util.List;

public class DashboardDomainStateMaritimebanken implements DashboardDomainState {

    /**
     * Three tabs in the order payments, day-to-day, contacts, with no investment tab. Only
     * day-to-day is created with the third DashboardDomain argument true.
     */
    @Override
    public List<DashboardDomain> getDefaultDomains() {
        List<DashboardDomain> domains = new ArrayList<>();

        // PAYMENTS
        List<DomainWidget> paymentWidgets = new ArrayList<>();
        // Six payment widgets, in the order they are added.
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.EPAYMENT));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.OUTBOX));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SNAPCASH));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT_AGREEMENTS));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));
        domains.add(new DashboardDomain(DomainTab.PAYMENTS, paymentWidgets, false));

        // DAY TO DAY
        List<DomainWidget> day2dayWidgets = new ArrayList<>();
        day2dayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.NEW_TRANSACTION_LIST));
        day2dayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.ACCOUNT_LIST));
        day2dayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SPENDING_OVERVIEW));
        domains.add(new DashboardDomain(DomainTab.DAY_2_DAY, day2dayWidgets, true));

        // CONTACTS
        List<DomainWidget> contactWidgets = new ArrayList<>();
        // The contacts tab starts with the wallet widget, which the four-tab variants place in
        // day-to-day instead.
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.WALLET));
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_THREAD));
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.VIDEO_MEETING));
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_SERVICE));
        domains.add(new DashboardDomain(DomainTab.CONTACTS, contactWidgets, false));

        return domains;
    }

    /**
     * A single tab of two widgets, created with the third argument true, for a user who is not
     * signed in.
     */
    @Override
    public List<DashboardDomain> getUnathorizedDomains() {
        List<DashboardDomain> domains = new ArrayList<>();
        List<DomainWidget> widgets;

        // NOT AUTENTICATED
        widgets = new ArrayList<>();
        widgets.add(DomainWidget.createWidget(DomainWidget.Type.BLOCK_CARD));
        widgets.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));
        domains.add(new DashboardDomain(DomainTab.UNAUTHORIZED, widgets, true));

        return domains;
    }

}
