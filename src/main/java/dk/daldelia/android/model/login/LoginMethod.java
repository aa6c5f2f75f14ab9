package dk.daldelia.android.model.login;

/**
 * How the user logged in, kept in the session.
 */
public enum LoginMethod {
    PIN,
    BIOMETRIC
}
