package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.RestApiModel;

import java.util.List;

/**
 * The details of one custody movement as header lines and label/value rows.
 */
public class CustodyTransactionDetail implements RestApiModel {

    private String header;
    private String subheader;
    private List<LabelValuePair> details;

    public String getHeader() {
        return header;
    }

    public String getSubheader() {
        return subheader;
    }

    public List<LabelValuePair> getDetails() {
        return details;
    }
}
