package dk.daldelia.android.totalkredit.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

/**
 * The response is the list of effective mortgage loans itself.
 */
public class TotalkreditMortgageLoanList extends ArrayList<TotalkreditMortgageLoan> implements RestApiModel {

    private static final long serialVersionUID = 1L;

    /**
     * A fresh array in list order on every call.
     */
    @JsonIgnore
    public TotalkreditMortgageLoan[] getTotalkreditLoans() {
        return toArray(new TotalkreditMortgageLoan[size()]);
    }
}
