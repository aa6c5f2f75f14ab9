package dk.daldelia.android.account.model;

/**
 * How fast a movement is cleared: the normal way or instantly (straks).
 */
public enum ClearingType {
    Standard,
    Straks
}
