package dk.daldelia.android.model.signing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.model.RestApiModel;

/**
 * The transaction a signing request is about (the id the bank gave in X-SDC-TRANS-ID).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SigningBase implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String transId;

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }
}
