/*
 * Process-wide holder for the market-specific payment agreement configuration, which can be set
 * once and is read when widget rows are built. A second non-null set throws IllegalStateException.
 * The getter returns null until it is set.
 */
package dk.daldelia.android.paymentagreement;

public class PaymentAgreementsConfigurationProvider {

    private static PaymentAgreementsConfiguration mPaymentAgreementsConfiguration;

    public static void setPaymentAgreementsConfiguration(PaymentAgreementsConfiguration paymentAgreementsConfiguration) {
        if (mPaymentAgreementsConfiguration != null) {
            throw new IllegalStateException("PaymentAgreementsConfiguration can only be set once");
        }
        mPaymentAgreementsConfiguration = paymentAgreementsConfiguration;
    }

    public static PaymentAgreementsConfiguration getPaymentAgreementsConfiguration() {
        return mPaymentAgreementsConfiguration;
    }

}
