package dk.daldelia.android.model.fingerprint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.model.RestApiModel;

/**
 * What the bank gives a device when biometric log-on is enabled: the ids and token that go into
 * the signed biometric token of later log-ons and signings. Kept encrypted on the device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FingerprintPayload implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String ldbId;
    private String userId;
    private String shaToken;

    public String getLdbId() {
        return ldbId;
    }

    public void setLdbId(String ldbId) {
        this.ldbId = ldbId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getShaToken() {
        return shaToken;
    }

    public void setShaToken(String shaToken) {
        this.shaToken = shaToken;
    }
}
