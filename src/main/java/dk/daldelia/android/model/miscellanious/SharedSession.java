/*
 * Holds the key the bank returns for sharing the session, read by Jackson with unknown fields
 * skipped; the key is null when the reply has none.
 */
package dk.daldelia.android.model.miscellanious;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.model.RestApiModel;

/**
 * The key that lets a web page share the app's session.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SharedSession implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String sharedSessionKey;

    public String getSharedSessionKey() {
        return sharedSessionKey;
    }

    public void setSharedSessionKey(String sharedSessionKey) {
        this.sharedSessionKey = sharedSessionKey;
    }
}
