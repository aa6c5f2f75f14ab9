/*
 * Supplies the fixed dashboard layouts for one variant: three tabs for a signed-in user, and one
 * tab for a user who is not. All widgets come from DomainWidget.createWidget given only a type, so
 * the class keeps no state. Each call builds new lists.
 */
package dk.daldelia.android.dashboard.service;

import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;

import java.util.ArrayList;
import java.util.List;

public class DashboardDomainStateSE implements DashboardDomainState {

    /**
     * One tab of three widgets, created with the third argument true, for a user who is not signed
     * in.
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
     * Tabs in the order payments, day-to-day, contacts, with only day-to-day given true as the
     * third argument.
     */
    @Override
    public List<DashboardDomain> getDefaultDomains() {
        List<DashboardDomain> domains = new ArrayList<>();

        // PAYMENTS
        List<DomainWidget> paymentWidgets = new ArrayList<>();
        // Five payment widgets, with the invoice widget second.
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.EINVOICE));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.OUTBOX));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT_AGREEMENTS));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));
        domains.add(new DashboardDomain(DomainTab.PAYMENTS, paymentWidgets, false));

        // DAY TO DAY
        List<DomainWidget> day2dayWidgets = new ArrayList<>();
        day2dayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.NEW_TRANSACTION_LIST));
        day2dayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.ACCOUNT_LIST));
        // The custodies widget sits in day-to-day here, between the account list and the spending
        // overview, since this variant has no investment tab.
        day2dayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CUSTODIES));
        day2dayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SPENDING_OVERVIEW));
        domains.add(new DashboardDomain(DomainTab.DAY_2_DAY, day2dayWidgets, true));

        // CONTACTS
        List<DomainWidget> contactWidgets = new ArrayList<>();
        // BLOCK_CARD is the first contact widget and FINDUS the last, so the contacts tab holds
        // five widgets.
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.BLOCK_CARD));
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_THREAD));
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.VIDEO_MEETING));
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_SERVICE));
        contactWidgets.add(DomainWidget.createWidget(DomainWidget.Type.FINDUS));
        domains.add(new DashboardDomain(DomainTab.CONTACTS, contactWidgets, false));

        return domains;
    }

}
