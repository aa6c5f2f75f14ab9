package dk.daldelia.android.login.login.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.login.ServiceConfiguration;

import java.io.Serializable;

/**
 * The configuration of the selected agreement, as logon/selectagreement returns it.
 */
public class AgreementConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Used while no agreement is selected: no service is available and there is no payment limit.
     */
    public static final AgreementConfiguration NULL_CONFIGURATION = new AgreementConfiguration(new ServiceConfiguration(), new PaymentProfile());

    private ServiceConfiguration serviceConfiguration;
    private PaymentProfile paymentProfile;
    private String defaultPaymentAccountId;
    private String customerNumber;

    private AgreementConfiguration() {
    }

    private AgreementConfiguration(ServiceConfiguration serviceConfiguration, PaymentProfile paymentProfile) {
        this.serviceConfiguration = serviceConfiguration;
        this.paymentProfile = paymentProfile;
    }

    public ServiceConfiguration getServiceConfiguration() {
        return serviceConfiguration;
    }

    public PaymentProfile getPaymentProfile() {
        return paymentProfile;
    }

    public String getDefaultPaymentAccountId() {
        return defaultPaymentAccountId;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    /**
     * Payment limits of the agreement.
     */
    public static class PaymentProfile implements Serializable {

        private static final long serialVersionUID = 1L;

        private Amount maxPaymentAmount;

        /**
         * The largest amount one payment may have, or null when there is no limit.
         */
        public Amount getMaxPaymentAmount() {
            return maxPaymentAmount;
        }
    }
}
