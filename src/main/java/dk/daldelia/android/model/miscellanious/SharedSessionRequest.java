package dk.daldelia.android.model.miscellanious;

import dk.daldelia.android.model.RestApiModel;

/**
 * Asks the bank for a key that lets a web page share the app's session.
 */
public class SharedSessionRequest implements RestApiModel {
    private static final long serialVersionUID = 1L;
}
