/*
 * Builds the widget layout for one variant. Each DashboardDomain pairs a tab with an ordered
 * widget list made by DomainWidget.createWidget. getUnathorizedDomains returns one tab of three
 * widgets, and getDefaultDomains returns four tabs starting with an investment tab. The class
 * holds no fields, so the two methods are independent and each call returns newly built lists.
 */
package dk.daldelia.android.dashboard.service;

import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;

import java.util.ArrayList;
import java.util.List;

public class DashboardDomainStateDK implements DashboardDomainState {


    /**
     * The UNAUTHORIZED domain holds three widgets, BLOCK_CARD first and CURRENCY last, and passes
     * true as the third constructor argument.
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
     * Result order is INVESTMENT, PAYMENTS, DAY_2_DAY, CONTACTS with 6, 4, 5 and 5 widgets. Index
     * 0 is therefore the investment tab, unlike the variants whose list starts with PAYMENTS.
     */
    @Override
    public List<DashboardDomain> getDefaultDomains() {

        List<DashboardDomain> domains = new ArrayList<>();

        //
        // INVESTMENT
        //
        List<DomainWidget> investmentWidgets = new ArrayList<>();//TODO make static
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
        // There are only four payment widgets, and no SNAPCASH entry is added in this class.
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.OUTBOX));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT_AGREEMENTS));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));
        domains.add(new DashboardDomain(DomainTab.PAYMENTS, paymentWidgets, false));

        //
        // DAY2DAY
        //
        List<DomainWidget> day2DayWidgets = new ArrayList<>();
        // Five day-to-day widgets, with WALLET and one more type inserted between ACCOUNT_LIST and
        // SPENDING_OVERVIEW, so the spending overview stays last.
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.NEW_TRANSACTION_LIST));
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.ACCOUNT_LIST));
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.WALLET));
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.TOTALKREDIT));
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SPENDING_OVERVIEW));
        // This is the only default domain here given true as the third argument.
        domains.add(new DashboardDomain(DomainTab.DAY_2_DAY, day2DayWidgets, true));

        //
        // CONTACTS
        //
        List<DomainWidget> contactsWidgets = new ArrayList<>();
        // BLOCK_CARD is added here as well as in the unauthorized list, so the same widget type
        // appears in both states.
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.BLOCK_CARD));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_THREAD));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.VIDEO_MEETING));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_SERVICE));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.FINDUS));
        domains.add(new DashboardDomain(DomainTab.CONTACTS, contactsWidgets, false));

       return domains;
    }


}
