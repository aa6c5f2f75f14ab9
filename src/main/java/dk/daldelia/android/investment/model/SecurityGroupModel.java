package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.List;

/**
 * Search results of one security type: the first items and how many results there are in all.
 */
public class SecurityGroupModel implements RestApiModel {

    private SecurityType type;
    private String localizedType;
    private int results;
    private List<SecurityModel> items;

    public SecurityType getType() {
        return type;
    }

    public String getLocalizedType() {
        return localizedType;
    }

    public int getResults() {
        return results;
    }

    public List<SecurityModel> getItems() {
        return items;
    }
}
