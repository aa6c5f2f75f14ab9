package dk.daldelia.android.integration;

/**
 * Notified through GenericListener when the user has chosen another agreement.
 */
public interface OnAgreementChangedListener {

    void agreementChanged();
}
