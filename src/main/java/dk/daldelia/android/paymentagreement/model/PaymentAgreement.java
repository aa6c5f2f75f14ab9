package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

import org.joda.time.LocalDate;

/**
 * One payment agreement as the agreement lists return it. The type (REGULAR_TRANSFER,
 * REGULAR_TRANSFER_3RD_PARTY, BS, AVTALE_GIRO, EINVOICE, EINVOICE_MASTER, ECARD, EFAKTURA_SE) picks
 * the services that load its details and change it; the entity key identifies it there.
 */
public class PaymentAgreement implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String entityKey;
    private String type;
    private String description;
    /**
     * Amount of the next payment; null for agreements without one.
     */
    private Amount amount;
    private String paymentFrequencyText;
    /**
     * Date of the next payment; null when none is planned.
     */
    private LocalDate paymentDate;
    /**
     * Only set for EFAKTURA_SE agreements, whose details are shown by the provider.
     */
    private String detailsUrl;
    private Status status;

    public String getEntityKey() {
        return entityKey;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public Amount getAmount() {
        return amount;
    }

    public String getPaymentFrequencyText() {
        return paymentFrequencyText;
    }

    public LocalDate getPaymentDate() {
        return paymentDate;
    }

    public String getDetailsUrl() {
        return detailsUrl;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * State of an agreement: an identifier such as ACTIVE or BLOCKED and the text shown for it.
     */
    public static class Status implements RestApiModel {
        private static final long serialVersionUID = 1L;

        private String identifier;
        private String label;

        public String getIdentifier() {
            return identifier;
        }

        public String getLabel() {
            return label;
        }
    }
}
