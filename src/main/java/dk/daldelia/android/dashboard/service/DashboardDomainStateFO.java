/*
 * Produces the dashboard tab layout for one variant as DashboardDomain lists, each tab paired with
 * widgets from DomainWidget.createWidget. getUnathorizedDomains returns one tab of three widgets,
 * and getDefaultDomains returns four tabs that open with an investment tab. With no fields, the
 * methods share nothing and return newly built lists on each call.
 */
package dk.daldelia.android.dashboard.service;

import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;

import java.util.ArrayList;
import java.util.List;

public class DashboardDomainStateFO implements DashboardDomainState {

    /**
     * One UNAUTHORIZED domain with three widgets, BLOCK_CARD first and CURRENCY last, and true as
     * the third constructor argument.
     */
    @Override
    public List<DashboardDomain> getUnathorizedDomains() {

        List<DashboardDomain> domains = new ArrayList<>();

        //
        // UNACTHORIZED
        //
        List<DomainWidget> unauthorizedWidgets = new ArrayList<>();
        unauthorizedWidgets.add(DomainWidget.createWidget(DomainWidget.Type.BLOCK_CARD));
        unauthorizedWidgets.add(DomainWidget.createWidget(DomainWidget.Type.FINDUS));
        unauthorizedWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));
        domains.add(new DashboardDomain(DomainTab.UNAUTHORIZED, unauthorizedWidgets, true));

        return domains;
    }

    /**
     * Result order is INVESTMENT, PAYMENTS, DAY_2_DAY, CONTACTS with 6, 4, 4 and 5 widgets, so
     * index 0 is the investment tab.
     */
    @Override
    public List<DashboardDomain> getDefaultDomains() {

        List<DashboardDomain> domains = new ArrayList<>();

        //
        // INVESTMENT
        //
        List<DomainWidget> investmentWidgets = new ArrayList<>();
        // Six investment widgets, held in the list in the order they are added.
        investmentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SECURITY_SEARCH));
        investmentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CUSTODIES));
        investmentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SECURITY_TRADE));
        investmentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.ORDERS));
        investmentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SECURITY_FAV_LIST));
        investmentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MARKETS));
        domains.add(new DashboardDomain(DomainTab.INVESTMENT, investmentWidgets, false));

        //
        // PAYMENTS
        //
        List<DomainWidget> paymentWidgets = new ArrayList<>();    // TODO make static
        // Four payment widgets, with no SNAPCASH or EPAYMENT entry added here.
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT));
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
        // WALLET sits between ACCOUNT_LIST and SPENDING_OVERVIEW, giving four day-to-day widgets.
        // Only this default domain passes true as the third argument.
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.WALLET));
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SPENDING_OVERVIEW));
        domains.add(new DashboardDomain(DomainTab.DAY_2_DAY, day2DayWidgets, true));

        //
        // CONTACTS
        //
        List<DomainWidget> contactsWidgets = new ArrayList<>();
        // BLOCK_CARD opens the contacts tab and is also in the unauthorized list, so the same
        // widget type appears in both states.
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.BLOCK_CARD));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_THREAD));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.VIDEO_MEETING));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_SERVICE));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.FINDUS));
        // Five contacts widgets, ending with the same type that is second in the unauthorized
        // list.
        domains.add(new DashboardDomain(DomainTab.CONTACTS, contactsWidgets, false));

       return domains;
    }
}
