/*
 * Builds the dashboard layout for one variant, where a business flag set at construction removes
 * one payment widget. getDefaultDomains returns four tabs starting with PRODUCTS, and
 * getUnathorizedDomains returns one tab. Both build fresh lists from DomainWidget.createWidget on
 * each call. The flag is final and is the only state, so every call on one instance takes the same
 * branch.
 */
package dk.daldelia.android.dashboard.service;

import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;

import java.util.ArrayList;
import java.util.List;

public class DashboardDomainStateEika implements DashboardDomainState {

    /**
     * Set once by the constructor and read only while filling the payments tab.
     */
    private final boolean mIsBusiness;

    public DashboardDomainStateEika(boolean isBusinessModel) {
        mIsBusiness = isBusinessModel;
    }

    /**
     * Result order is PRODUCTS, PAYMENTS, DAY_2_DAY, CONTACTS, and the products tab holds just
     * LOAN.
     */
    @Override
    public List<DashboardDomain> getDefaultDomains() {

        List<DashboardDomain> domains = new ArrayList<>();

        //
        // PRODUCTS
        //
        List<DomainWidget> productsWidgets = new ArrayList<>();    // TODO make static
        productsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.LOAN));
        domains.add(new DashboardDomain(DomainTab.PRODUCTS,  productsWidgets, false));

        //
        // PAYMENTS
        //
        List<DomainWidget> paymentWidgets = new ArrayList<>();    // TODO make static
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.EPAYMENT));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.OUTBOX));
        // Business instances skip SNAPCASH. With the flag true the payments tab has 5 widgets,
        // otherwise 6, and PAYMENT_AGREEMENTS moves from index 4 to index 3. The if has no braces,
        // so only the next statement is conditional, and any line added under it runs in both
        // cases.
        if(!mIsBusiness)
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
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.EIKA_CAMPAIGN));
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CREDITCARD));
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SPENDING_OVERVIEW));
        // Five day-to-day widgets, and only this default domain passes true as the third argument.
        domains.add(new DashboardDomain(DomainTab.DAY_2_DAY, day2DayWidgets, true));

        //
        // CONTACTS
        //
        List<DomainWidget> contactsWidgets = new ArrayList<>();
        // The contacts tab opens with CONTACT_US rather than a card-blocking widget and holds five
        // entries.
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CONTACT_US));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_THREAD));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.VIDEO_MEETING));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_SERVICE));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.FINDUS));
        domains.add(new DashboardDomain(DomainTab.CONTACTS, contactsWidgets, false));

       return domains;
    }

    /**
     * The unauthorized tab here holds three widgets and no BLOCK_CARD, and it ignores the business
     * flag.
     */
    @Override
    public List<DashboardDomain> getUnathorizedDomains() {

        List<DashboardDomain> domains = new ArrayList<>();

        //
        // UNACTHORIZED
        //
        List<DomainWidget> unauthorizedWidgets = new ArrayList<>();
        unauthorizedWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CONTACT_US));
        unauthorizedWidgets.add(DomainWidget.createWidget(DomainWidget.Type.FINDUS));
        unauthorizedWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));
        domains.add(new DashboardDomain(DomainTab.UNAUTHORIZED, unauthorizedWidgets, true));

        return domains;
    }

}
