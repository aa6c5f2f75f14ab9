/*
 * Builds the dashboard layout for one variant, with a business flag from the constructor that
 * drops one payment widget. getDefaultDomains returns four tabs, the first an empty products tab,
 * and getUnathorizedDomains returns one tab of two widgets. The flag is final and is the only
 * state, so every call on one instance takes the same branch, and each call builds new lists.
 */
package dk.daldelia.android.dashboard.service;

import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;

import java.util.ArrayList;
import java.util.List;

public class DashboardDomainStateEikaSmall implements DashboardDomainState {

    /**
     * Fixed at construction, and only the payments branch reads it.
     */
    private final boolean mIsBusiness;

    /**
     * The parameter shares the field's name, so the this prefix is what makes the assignment reach
     * the field rather than the parameter.
     */
    public DashboardDomainStateEikaSmall(boolean mIsBusiness) {
        this.mIsBusiness = mIsBusiness;
    }

    @Override
    public List<DashboardDomain> getDefaultDomains() {

        List<DashboardDomain> domains = new ArrayList<>();

        //
        // PRODUCTS (no widgets)
        //
        ArrayList<DomainWidget> productsWidgets = new ArrayList<>();
        // The products tab is returned with an empty widget list of size zero.
        domains.add(new DashboardDomain(DomainTab.PRODUCTS, productsWidgets, false));


        //
        // PAYMENTS
        //
        List<DomainWidget> paymentWidgets = new ArrayList<>();    // TODO make static
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.EPAYMENT));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.OUTBOX));
        // Without braces only the SNAPCASH add is conditional. Business instances get 5 payment
        // widgets and others get 6, with CURRENCY last in both.
        if(!mIsBusiness)
            paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SNAPCASH));
        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT_AGREEMENTS));

        paymentWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));
        domains.add(new DashboardDomain(DomainTab.PAYMENTS, paymentWidgets, false));

        //
        // DAY2DAY
        //
        List<DomainWidget> day2DayWidgets = new ArrayList<>();
        // Four day-to-day widgets in insertion order, with SPENDING_OVERVIEW last. Only this
        // default domain passes true as the third argument.
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.NEW_TRANSACTION_LIST));
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.ACCOUNT_LIST));

        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.EIKA_CAMPAIGN));

        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.SPENDING_OVERVIEW));

        domains.add(new DashboardDomain(DomainTab.DAY_2_DAY, day2DayWidgets, true));


        //
        // CONTACTS
        //
        List<DomainWidget> contactsWidgets = new ArrayList<>();
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CONTACT_US));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_THREAD));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.VIDEO_MEETING));
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.MESSAGE_SERVICE));

        domains.add(new DashboardDomain(DomainTab.CONTACTS, contactsWidgets, false));


       return domains;
    }

    @Override
    public List<DashboardDomain> getUnathorizedDomains() {

        List<DashboardDomain> domains = new ArrayList<>();

        //
        // UNACTHORIZED
        //
        List<DomainWidget> unauthorizedWidgets = new ArrayList<>();
        // The unauthorized tab uses CONTACT_US instead of BLOCK_CARD and ignores the business
        // flag.
        unauthorizedWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CONTACT_US));
        unauthorizedWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));

        domains.add(new DashboardDomain(DomainTab.UNAUTHORIZED, unauthorizedWidgets, true));

        return domains;
    }

}
