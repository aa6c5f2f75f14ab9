package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * A link to a document about a security, e.g. its fact sheet.
 */
public class Link implements RestApiModel {

    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
