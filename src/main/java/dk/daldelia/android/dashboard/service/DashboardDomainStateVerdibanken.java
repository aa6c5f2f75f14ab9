/*
 * Builds the fixed dashboard layout for another variant. getDefaultDomains returns payments,
 * day-to-day and contacts tabs in that order. getUnathorizedDomains returns a single unauthorized
 * tab with block-card and currency widgets. Every widget comes from DomainWidget.createWidget
 * given only its type, so no widget here carries extra arguments. Each call builds fresh lists,
 * and nothing is kept between calls.
 */
package dk.daldelia.android.dashboard.service;

import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;

import java.util.ArrayList;
import java.util.List;

public class DashboardDomainStateVerdibanken implements DashboardDomainState {

    @Override
    public List<DashboardDomain> getDefaultDomains() {
        // Payments gets six widgets, day to day three and contacts four; the order of the returned
        // list is the tab order.
        List<DashboardDomain> dashboardDomainList = new ArrayList<>();

        //PAYMENTS
        List<DomainWidget> payWidgetList = new ArrayList<>();

        payWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT));
        payWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.EPAYMENT));
        payWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.OUTBOX));
        payWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.SNAPCASH));
        payWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT_AGREEMENTS));
        payWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));

        // As in the other layouts, day to day is the only default tab that passes true as the last
        // flag.
        DashboardDomain payDomain = new DashboardDomain(DomainTab.PAYMENTS, payWidgetList, false);
        dashboardDomainList.add(payDomain);

        //DAY TO DAY
        List<DomainWidget> day2dayWidgetList = new ArrayList<>();

        day2dayWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.NEW_TRANSACTION_LIST));
        day2dayWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.ACCOUNT_LIST));
        day2dayWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.SPENDING_OVERVIEW));

        DashboardDomain day2day = new DashboardDomain(DomainTab.DAY_2_DAY, day2dayWidgetList, true);
        dashboardDomainList.add(day2day);

        //CONTACTS
        List<DomainWidget> contactsWidgetList = new ArrayList<>();

        // The contacts tab starts with the wallet widget, followed by the message-thread,
        // video-meeting and message-service widgets.
        contactsWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.WALLET));
        contactsWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_THREAD));
        contactsWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.VIDEO_MEETING));
        contactsWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_SERVICE));

        DashboardDomain contacts = new DashboardDomain(DomainTab.CONTACTS, contactsWidgetList, false);
        dashboardDomainList.add(contacts);

        return dashboardDomainList;
    }

    @Override
    public List<DashboardDomain> getUnathorizedDomains() {
        // The unauthorized tab is built with the last flag set to true, like the day-to-day tab.
        List<DashboardDomain> dashboardDomainList = new ArrayList<>();

        //UNAUTHORIZED
        List<DomainWidget> contactsWidgetList = new ArrayList<>();
        contactsWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.BLOCK_CARD));
        contactsWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));

        DashboardDomain contacts = new DashboardDomain(DomainTab.UNAUTHORIZED, contactsWidgetList, true);
        dashboardDomainList.add(contacts);

        return dashboardDomainList;
    }
}
