package dk.daldelia.android.model.signing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.model.RestApiModel;
import dk.daldelia.android.model.enumeration.SigningType;

/**
 * What the bank sends with SIGNING_NEEDED: how the transaction is to be signed and the text that
 * tells the customer what is being signed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SigningDetail implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private SigningType signingType;
    private String defaultSigningText;

    public SigningType getSigningType() {
        return signingType;
    }

    public void setSigningType(SigningType signingType) {
        this.signingType = signingType;
    }

    public String getDefaultSigningText() {
        return defaultSigningText;
    }

    public void setDefaultSigningText(String defaultSigningText) {
        this.defaultSigningText = defaultSigningText;
    }
}
