/*
 * Holds one dashboard tab: its DomainTab, its ordered widget list and whether it is the default
 * tab. Jackson builds it from JSON, and the list is stored as given. The add and reorder methods
 * edit that list in place, so it must be mutable. getBatchCount sums the widgets' badge counts,
 * except that the investment tab reports the cached overview's active order count when an overview
 * is cached.
 */
package dk.daldelia.android.dashboard.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.integration.OverviewService;

import java.io.Serializable;
import java.util.List;

public class DashboardDomain implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DomainTab domainTab;
    private final List<DomainWidget> domainWidgets;
    private final boolean defaultDomain;

    @JsonCreator
    public DashboardDomain(@JsonProperty("domainTab") DomainTab domainTab,
                           @JsonProperty("domainWidgets") List<DomainWidget> domainWidgets,
                           @JsonProperty("defaultDomain") boolean defaultDomain) {
        this.domainTab = domainTab;
        this.domainWidgets = domainWidgets;
        this.defaultDomain = defaultDomain;
    }

    public DomainTab getDomainTab() {
        return domainTab;
    }

    public List<DomainWidget> getDomainWidgets() {
        return domainWidgets;
    }

    public void addDomainWidget(int index, DomainWidget domainWidget) {
        domainWidgets.add(index, domainWidget);
    }

    /**
     * Moves a widget to a new position. remove drops the first element equal to the widget, and
     * the insert index is then read against the shortened list. A widget that was not in the list
     * is simply inserted.
     */
    public void reIndexDomainWidget(int index, DomainWidget domainWidget){
        domainWidgets.remove(domainWidget);
        addDomainWidget(index, domainWidget);
    }

    public boolean isDefaultDomain() {
        return defaultDomain;
    }

    @JsonIgnore
    public int getBatchCount() {

        if (domainWidgets == null) {
            return 0;
        }

        int count = 0;
        for (DomainWidget domainWidget : domainWidgets) {
            count = count + domainWidget.getBatchCount();
        }

        // For INVESTMENT the summed widget count is discarded whenever a cached overview exists.
        // Without a cached overview, the sum is used as for other tabs.
        if (domainTab.equals(DomainTab.INVESTMENT) && OverviewService.getCachedOverview() != null) {
            return OverviewService.getCachedOverview().getInvestmentActiveOrderCount();
        } else {
            return count;
        }

    }

    /**
     * Returns true on the first widget of that type. An empty list gives false.
     */
    public boolean containsWidgetType(DomainWidget.Type type) {
        for (final DomainWidget domainWidget : domainWidgets) {
            if (domainWidget.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }
}
