package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The risk class of a security, with the colour (hex) it is marked with.
 */
public class Risk implements RestApiModel {

    private String description;
    private String colorCode;

    public String getDescription() {
        return description;
    }

    public String getColorCode() {
        return colorCode;
    }
}
