package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.RestApiModel;

import java.util.List;

/**
 * The summary of an order before it is placed, as label/value rows from the server. The security
 * details are added in the app for the confirmation dialog.
 */
public class PreOrderDetails implements RestApiModel {

    private List<LabelValuePair> details;
    private SecurityDetailsModel securityDetailsModel;

    public List<LabelValuePair> getDetails() {
        return details;
    }

    public SecurityDetailsModel getSecurityDetailsModel() {
        return securityDetailsModel;
    }

    public void setSecurityDetailsModel(SecurityDetailsModel securityDetailsModel) {
        this.securityDetailsModel = securityDetailsModel;
    }
}
