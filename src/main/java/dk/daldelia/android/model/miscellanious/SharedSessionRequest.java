package dk.daldelia.android.model.miscellanious;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.model.RestApiModel;

/**
 * Asks the bank for a key that lets a web page share the app's session (sent as an empty object).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SharedSessionRequest implements RestApiModel {
    private static final long serialVersionUID = 1L;
}
