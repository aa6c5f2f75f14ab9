package dk.daldelia.android;

/**
 * Keys of the attributes kept in the SessionHandler for the length of a session.
 */
public enum SessionKey {
    AGREEMENTS,
    AGREEMENT_CONFIGURATION,
    BANK_DAY_RESPONSE,
    CHALLENGE,
    CURRENT_CUSTOMERNAME,
    CURRENT_EPAYMENT_LIST,
    CURRENT_TRANSACTION_LIST,
    CURRENT_USERNAME,
    LOGIN_METHOD,
    OPERATIONAL_STATUS_WIDGET_CONFIGURATION,
    PREFERRED_AGREEMENT
}
