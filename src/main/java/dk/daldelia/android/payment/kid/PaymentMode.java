package dk.daldelia.android.payment.kid;

/**
 * How the payment form is used: a new payment, editing an outbox payment, or viewing one.
 */
public enum PaymentMode {
    New,
    Edit,
    ReadOnly
}
