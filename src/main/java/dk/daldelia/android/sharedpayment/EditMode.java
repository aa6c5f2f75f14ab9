package dk.daldelia.android.sharedpayment;

/**
 * How a payment or transfer form is shown: a new entry, an entry being edited, or read-only (an
 * outbox entry, or a form while its request runs).
 */
public enum EditMode {
    New,
    Edit,
    ReadOnly
}
