/*
 * Defines the dashboard tabs and their widgets for one variant, returning lists of DashboardDomain
 * built from DomainWidget.createWidget. getDefaultDomains gives three tabs and
 * getUnathorizedDomains gives one. Nothing is stored, so both build new lists on each call and
 * share nothing.
 */
package dk.daldelia.android.dashboard.service;

import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;

import java.util.ArrayList;
import java.util.List;

public class DashboardDomainStateEasyBank implements DashboardDomainState {


    /**
     * Tabs come back as PAYMENTS, DAY_2_DAY, CONTACTS with 5, 3 and 3 widgets, each list in
     * insertion order.
     */
    @Override
    public List<DashboardDomain> getDefaultDomains() {

        List<DashboardDomain> domains = new ArrayList<>();

        //
        // PAYMENTS
        //
        List<DomainWidget> paymentWidgets = new ArrayList<>();    // TODO make static
        // The payments tab has no SNAPCASH entry and holds five widgets, with EPAYMENT second and
        // CURRENCY last.
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.EPAYMENT));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.OUTBOX));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT_AGREEMENTS));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));
        domains.add(new DashboardDomain(DomainTab.PAYMENTS, paymentWidgets, false));


        //
        // DAY2DAY
        //
        List<DomainWidget> day2DayWidgets = new ArrayList<>();
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.NEW_TRANSACTION_LIST));
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.ACCOUNT_LIST));
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SPENDING_OVERVIEW));
        // This is the only default domain given true as the third argument.
        domains.add(new DashboardDomain(DomainTab.DAY_2_DAY, day2DayWidgets, true));


        //
        // CONTACTS
        //
        List<DomainWidget> contactsWidgets = new ArrayList<>();
        // Three contacts widgets, opening with WALLET and with no MESSAGE_SERVICE entry, unlike
        // most other variants' contacts tabs.
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.WALLET));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_THREAD));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.VIDEO_MEETING));
        domains.add(new DashboardDomain(DomainTab.CONTACTS, contactsWidgets, false));


       return domains;
    }

    /**
     * Returns one UNAUTHORIZED domain with two widgets and true as the third argument, built anew
     * on each call.
     */
    @Override
    public List<DashboardDomain> getUnathorizedDomains() {

        List<DashboardDomain> domains = new ArrayList<>();

        //
        // UNACTHORIZED
        //
        List<DomainWidget> unauthorizedWidgets = new ArrayList<>();
        unauthorizedWidgets.add(DomainWidget.createWidget(DomainWidget.Type.BLOCK_CARD));
        unauthorizedWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));
        domains.add(new DashboardDomain(DomainTab.UNAUTHORIZED, unauthorizedWidgets, true));

        return domains;
    }

}
