/*
 * Supplies the fixed dashboard layout for one variant as lists of domains, each pairing a tab with
 * an ordered list of widgets built through DomainWidget.createWidget. getDefaultDomains yields
 * three tabs and getUnathorizedDomains yields a single tab. Neither method reads or keeps any
 * state, so they can be called in any order and any number of times.
 */
package dk.daldelia.android.dashboard.service;

import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;

import java.util.ArrayList;
import java.util.List;

public class DashboardDomainStateBrabank implements DashboardDomainState {

    /**
     * Builds a new list on every call, so a caller that reorders or edits the result does not
     * change what the next call returns. Result order is PAYMENTS, DAY_2_DAY, CONTACTS, with 5, 3
     * and 4 widgets in insertion order.
     */
    @Override
    public List<DashboardDomain> getDefaultDomains() {

        List<DashboardDomain> domains = new ArrayList<>();

        //
        // PAYMENTS
        //
        List<DomainWidget> paymentWidgets = new ArrayList<>();    // TODO make static
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT));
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
        // Among the three default domains only this one passes true as the third constructor
        // argument, as the UNAUTHORIZED domain below also does.
        domains.add(new DashboardDomain(DomainTab.DAY_2_DAY, day2DayWidgets, true));

        //
        // CONTACTS
        //
        List<DomainWidget> contactsWidgets = new ArrayList<>();
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.BLOCK_CARD));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_THREAD));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.VIDEO_MEETING));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_SERVICE));
        domains.add(new DashboardDomain(DomainTab.CONTACTS, contactsWidgets, false));

       return domains;
    }

    /**
     * Returns one UNAUTHORIZED domain with two widgets, built anew on each call.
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
