/*
 * Builds a reduced dashboard layout for one variant. getDefaultDomains returns three tabs, one of
 * them empty, and getUnathorizedDomains returns one tab with one widget. Lists are built fresh on
 * each call from DomainWidget.createWidget.
 */
package dk.daldelia.android.dashboard.service;

import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;

import java.util.ArrayList;
import java.util.List;

public class DashboardDomainStateEikaCredit implements DashboardDomainState {

    /**
     * Result order is a products tab with no widgets, then DAY_2_DAY and CONTACTS with 3 and 1
     * widgets. No payments tab is returned.
     */
    @Override
    public List<DashboardDomain> getDefaultDomains() {

        List<DashboardDomain> domains = new ArrayList<>();

        //
        // PRODUCTS (no widgets)
        //
        ArrayList<DomainWidget> productsWidgets = new ArrayList<>();
        // The products domain is added with an empty list, so its widget list has size zero.
        domains.add(new DashboardDomain(DomainTab.PRODUCTS_EIKA_CREDIT,  productsWidgets, false));

        //
        // DAY2DAY
        //
        List<DomainWidget> day2DayWidgets = new ArrayList<>();  // TODO make static
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.ACCOUNT_LIST));
        // BLOCK_CARD sits in the day-to-day tab here, second of three, rather than under contacts.
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.BLOCK_CARD));
        day2DayWidgets.add(DomainWidget.createWidget(DomainWidget.Type.EIKA_CAMPAIGN));
        domains.add(new DashboardDomain(DomainTab.DAY_2_DAY, day2DayWidgets, true));


        //
        // CONTACTS
        //
        List<DomainWidget> contactsWidgets = new ArrayList<>(); // TODO make static
        contactsWidgets.add(DomainWidget.createWidget(DomainWidget.Type.CONTACT_US));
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
        // Holds a single widget, BLOCK_CARD, with true as the third argument.
        unauthorizedWidgets.add(DomainWidget.createWidget(DomainWidget.Type.BLOCK_CARD));
        domains.add(new DashboardDomain(DomainTab.UNAUTHORIZED, unauthorizedWidgets, true));

        return domains;
    }

}
