/*
 * Holds a dashboard as a version number and an ordered list of domains (tabs), built by Jackson
 * from saved JSON or directly by the loader.
 */
package dk.daldelia.android.dashboard.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class Dashboard implements Serializable {

    private static final long serialVersionUID = 1L;

    private int version;
    /**
     * Stored as given and not copied, so changes made through getDashboardDomains change this
     * dashboard.
     */
    private List<DashboardDomain> dashboardDomains;

    @JsonCreator
    public Dashboard(@JsonProperty("version") int version,
                     @JsonProperty("dashboardDomains") List<DashboardDomain> dashboardDomains) {

        this.version = version;
        this.dashboardDomains = dashboardDomains;
    }

    public List<DashboardDomain> getDashboardDomains() {
        return dashboardDomains;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
