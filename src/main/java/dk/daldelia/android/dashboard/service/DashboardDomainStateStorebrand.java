/*
 * Builds a fixed dashboard layout: an ordered list of tabs, each holding an ordered list of
 * widgets. getDefaultDomains gives three tabs (payments, day to day, block card) and
 * getUnathorizedDomains gives a single unauthorized tab. Unlike the other two layouts, two tabs
 * here also hold a custom web-view widget. That widget takes its title and url from the static
 * argument maps the constructor fills. Both methods are instance methods, so those maps are always
 * filled before a widget is built with them. Every call returns new ArrayLists.
 */
package dk.daldelia.android.dashboard.service;

import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DashboardDomainStateStorebrand implements DashboardDomainState {

    /**
     * Keys under which a custom web-view widget finds its title and url in its argument map; the
     * _1 values feed arguments1 and the _2 values feed arguments2.
     */
    private static final String CUSTOM_TITLE_KEY = "title";
    private static final String CUSTOM_TITLE_1 = "#skal bare...";

    private static final String CUSTOM_URL_KEY = "url";
    private static final String CUSTOM_URL_1 = "https://www.bank.example/privat/bank-og-lan/mobilbankapp/_window/mobilbankapp";

    private static final String CUSTOM_TITLE_2 = "Visste du at...";
    private static final String CUSTOM_URL_2 = "https://www.bank.example/privat/bank-og-lan/mobilbankapp2/_window/mobilbankapp2";

    /**
     * Static, so every instance shares them; each constructor call replaces both maps with new
     * ones holding the same two pairs. arguments1 goes to the payments tab and arguments2 to the
     * day-to-day tab.
     */
    static HashMap<String, Object> arguments1;
    static HashMap<String, Object> arguments2;

    /**
     * Fills each argument map with exactly two entries, one under the title key and one under the
     * url key.
     */
    public DashboardDomainStateStorebrand() {
        arguments1 = new HashMap<>();
        arguments1.put(CUSTOM_TITLE_KEY, CUSTOM_TITLE_1);
        arguments1.put(CUSTOM_URL_KEY, CUSTOM_URL_1);

        arguments2 = new HashMap<>();
        arguments2.put(CUSTOM_TITLE_KEY, CUSTOM_TITLE_2);
        arguments2.put(CUSTOM_URL_KEY, CUSTOM_URL_2);
    }

    @Override
    public List<DashboardDomain> getDefaultDomains() {
        // Tab order in the returned list is payments, day to day, block card, and widgets inside
        // each tab keep the order in which they are added.
        List<DashboardDomain> dashboardDomainList = new ArrayList<>();

        //PAYMENTS
        List<DomainWidget> paymentWidgetList = new ArrayList<>();

        paymentWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT));
        paymentWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.EPAYMENT));
        paymentWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.OUTBOX));
        paymentWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.SNAPCASH));
        paymentWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.PAYMENT_AGREEMENTS));
        // Built with the constructor rather than createWidget because this widget has to carry the
        // title/url map, which is passed in as its arguments.
        paymentWidgetList.add(new DomainWidget(null, DomainWidget.Type.CUSTOM_WEBVIEW, arguments1, false, true));
        paymentWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));

        // Of the three default tabs, only day to day is built with the last flag set to true.
        DashboardDomain profile = new DashboardDomain(DomainTab.PAYMENTS, paymentWidgetList, false);
        dashboardDomainList.add(profile);

        //DAY TO DAY
        List<DomainWidget> day2dayWidgetList = new ArrayList<>();

        day2dayWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.NEW_TRANSACTION_LIST));
        day2dayWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.ACCOUNT_LIST));
        day2dayWidgetList.add(new DomainWidget(null, DomainWidget.Type.CUSTOM_WEBVIEW, arguments2, false, true));
        day2dayWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.SPENDING_OVERVIEW));

        DashboardDomain day2day = new DashboardDomain(DomainTab.DAY_2_DAY, day2dayWidgetList, true);
        dashboardDomainList.add(day2day);

        //BLOCK CARD
        List<DomainWidget> blockCardWidgetList = new ArrayList<>();

        blockCardWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.WALLET));

        DashboardDomain blockCard = new DashboardDomain(DomainTab.BLOCK_CARD, blockCardWidgetList, false);
        dashboardDomainList.add(blockCard);

        return dashboardDomainList;
    }

    @Override
    public List<DashboardDomain> getUnathorizedDomains() {
        // Returns one tab holding the block-card and currency widgets, the same set as the second
        // layout; the third layout adds one more widget.
        List<DashboardDomain> dashboardDomainList = new ArrayList<>();

        //UNAUTHORIZED
        List<DomainWidget> contactsWidgetList = new ArrayList<>();
        contactsWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.BLOCK_CARD));
        contactsWidgetList.add(DomainWidget.createWidget(DomainWidget.Type.CURRENCY));

        DashboardDomain contacts = new DashboardDomain(DomainTab.UNAUTHORIZED, contactsWidgetList, true);
        dashboardDomainList.add(contacts);

        return dashboardDomainList;
    }
}
