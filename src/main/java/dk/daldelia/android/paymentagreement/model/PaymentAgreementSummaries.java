package dk.daldelia.android.paymentagreement.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.model.RestApiModel;

/**
 * One entry of the agreement summaries. No screen reads its fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentAgreementSummaries implements RestApiModel {
    private static final long serialVersionUID = 1L;
}
