/*
 * Builds the dashboard layout for a third variant, with the same three default tabs as the
 * previous layout but a different widget mix. Payments uses EINVOICE in place of EPAYMENT and has
 * no SNAPCASH widget. The contacts tab starts with block card and ends with FINDUS.
 * getUnathorizedDomains, declared first here, returns a single unauthorized tab that puts FINDUS
 * between block card and currency. Each call returns fresh lists.
 */
package dk.daldelia.android.dashboard.service;

import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;

import java.util.ArrayList;
import java.util.List;

public class DashboardDomainStateYakSE implements DashboardDomainState {

    @Override
    public List<DashboardDomain> getUnathorizedDomains() {
        // Three widgets in a fixed order: block card, FINDUS, currency.
        List<DashboardDomain> dashboardDomainList = new ArrayList<>();

        //UNAUTHORIZED
        List<DomainWidget> contactsWidgetList = new ArrayList<>();
        contactsWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.BLOCK_CARD));
        contactsWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.FINDUS));
        contactsWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));

        DashboardDomain contacts = new DashboardDomain(DomainTab.UNAUTHORIZED, contactsWidgetList, true);
        dashboardDomainList.add(contacts);

        return dashboardDomainList;
    }

    @Override
    public List<DashboardDomain> getDefaultDomains() {
        // Payments has five widgets here, one fewer than in the previous layout.
        List<DashboardDomain> dashboardDomainList = new ArrayList<>();

        //PAYMENTS
        List<DomainWidget> payWidgetList = new ArrayList<>();

        payWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT));
        payWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.EINVOICE));
        payWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.OUTBOX));
        payWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT_AGREEMENTS));
        payWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));

        DashboardDomain payDomain = new DashboardDomain(DomainTab.PAYMENTS, payWidgetList, false);
        dashboardDomainList.add(payDomain);

        //DAY TO DAY
        List<DomainWidget> day2dayWidgetList = new ArrayList<>();

        day2dayWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.NEW_TRANSACTION_LIST));
        day2dayWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.ACCOUNT_LIST));
        day2dayWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.SPENDING_OVERVIEW));

        // Day to day is again the only default tab built with the last flag set to true.
        DashboardDomain day2day = new DashboardDomain(DomainTab.DAY_2_DAY, day2dayWidgetList, true);
        dashboardDomainList.add(day2day);

        //CONTACTS
        List<DomainWidget> contactsWidgetList = new ArrayList<>();

        // BLOCK_CARD here is a DomainWidget.Type, distinct from the DomainTab.BLOCK_CARD tab used
        // by the first layout.
        contactsWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.BLOCK_CARD));
        contactsWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_THREAD));
        contactsWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.VIDEO_MEETING));
        contactsWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.FINDUS));

        DashboardDomain contacts = new DashboardDomain(DomainTab.CONTACTS, contactsWidgetList, false);
        dashboardDomainList.add(contacts);

        return dashboardDomainList;
    }
}
