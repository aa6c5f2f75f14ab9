/*
 * Builds the dashboard domain lists for one variant, each a tab plus ordered widgets from
 * DomainWidget.createWidget. getDefaultDomains returns three tabs and getUnathorizedDomains
 * returns one. Both are stateless and build new lists per call, so callers can change a result
 * without affecting later calls.
 */
package dk.daldelia.android.dashboard.service;

import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;

import java.util.ArrayList;
import java.util.List;

public class DashboardDomainStateCultura implements DashboardDomainState {

    /**
     * Result order is PAYMENTS, DAY_2_DAY, CONTACTS. ArrayList keeps insertion order, so moving an
     * add call moves that widget within its tab.
     */
    @Override
    public List<DashboardDomain> getDefaultDomains() {

        List<DashboardDomain> domains = new ArrayList<>();

        //
        // PAYMENTS
        //
        List<DomainWidget> paymentWidgets = new ArrayList<>();
        // There are six payment widgets here, with EPAYMENT second, between PAYMENT and OUTBOX.
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.EPAYMENT));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.OUTBOX));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SNAPCASH));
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
        // Among the default domains only DAY_2_DAY passes true as the third argument, matching the
        // UNAUTHORIZED domain below.
        domains.add(new DashboardDomain(DomainTab.DAY_2_DAY, day2DayWidgets, true));

        //
        // CONTACTS
        //
        List<DomainWidget> contactsWidgets = new ArrayList<>();
        // The contacts tab opens with WALLET, not a card-blocking widget. In this class BLOCK_CARD
        // appears only in the unauthorized list.
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.WALLET));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_THREAD));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.VIDEO_MEETING));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_SERVICE));
        domains.add(new DashboardDomain(DomainTab.CONTACTS, contactsWidgets, false));


       return domains;
    }

    /**
     * Returns a single UNAUTHORIZED domain holding two widgets, BLOCK_CARD then CURRENCY.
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
