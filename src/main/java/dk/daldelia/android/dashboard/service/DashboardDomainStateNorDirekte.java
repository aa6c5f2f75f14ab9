/*
 * Reuses the layouts of its parent class, which it constructs with false, and puts one extra
 * widget at the front of the contacts tab in the signed-in layout. The layout for a user who is
 * not signed in is inherited without change.
 */
package dk.daldelia.android.dashboard.service;

import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;

import java.util.HashMap;
import java.util.List;

public class DashboardDomainStateNorDirekte extends DashboardDomainStateEika {

    /**
     * Static, so each new instance replaces the shared map with a new one holding the title and
     * address pair below.
     */
    static HashMap<String, Object> arguments1;

    private static final String CUSTOM_TITLE_KEY = "title";
    private static final String CUSTOM_URL_KEY = "url";
    private static final String CUSTOM_TITLE_1 = "Kontakt os";
    private static final String CUSTOM_URL_1 = "https://www.direct-three.example/Om-oss/logg-inn-iframe";

    public DashboardDomainStateNorDirekte() {
        super(false);
        arguments1 = new HashMap<>();
        arguments1.put(CUSTOM_TITLE_KEY, CUSTOM_TITLE_1);
        arguments1.put(CUSTOM_URL_KEY, CUSTOM_URL_1);
    }

    /**
     * Matches tabs by their title resource rather than by tab identity, so any tab sharing the
     * contacts title resource also gets the widget. Index 0 puts it ahead of every widget from the
     * parent. When no tab matches, the list comes back unchanged.
     */
    @Override
    public List<DashboardDomain> getDefaultDomains() {
        List<DashboardDomain> domains = super.getDefaultDomains();
        for (DashboardDomain domain : domains) {
            if (domain.getDomainTab().titleResource == DomainTab.CONTACTS.titleResource) {
                domain.addDomainWidget(0, DomainWidget.createWidget(DomainWidget.Type.NORDIREKTE_CUSTOM));
            }
        }

        return domains;
    }

}
