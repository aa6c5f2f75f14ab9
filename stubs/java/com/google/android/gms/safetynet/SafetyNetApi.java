package com.google.android.gms.safetynet;

/**
 * Stand-in for the SafetyNet API types (play-services-safetynet is not served): the attestation
 * response.
 */
public interface SafetyNetApi {

    /**
     * The result of an attestation: the signed statement about the device, in JWS compact form.
     */
    class AttestationResponse {

        private final String jwsResult;

        AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}
