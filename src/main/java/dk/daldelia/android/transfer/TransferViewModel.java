/*
 * Holds the data of a transfer wizard. It extends PaymentTransfer with a creditor name and an
 * entity key, and adds flat getters over the debtor and creditor resources for the wizard pages.
 * The overridden setters turn a null debtor, creditor or amount into an empty resource or
 * Amount.NULL_VALUE, so those getters can dereference the resources directly. Two static factories
 * build a model from a PaymentTransfer or from outbox payment details, keeping the constructor
 * defaults wherever the source is null.
 */
package dk.daldelia.android.transfer;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.account.model.PaymentResourceAccount;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.sharedpayment.model.ClearingChoice;
import dk.daldelia.android.sharedpayment.model.PaymentTransfer;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentDetailsTransfer;

import java.util.Date;

@JsonAutoDetect
public class TransferViewModel extends PaymentTransfer {

    private static final long serialVersionUID = 1L;
    private String creditorName;
    /**
     * Copied from outbox details; typed Object, so Jackson writes whatever value it holds.
     */
    private Object entityKey;


    /**
     * Starts with empty debtor and creditor resources, Amount.NULL_VALUE and
     * ClearingChoice.Unknown.
     */
    public TransferViewModel() {
        this(new PaymentResourceAccount(), new PaymentResourceCreditorAccount());
    }

    public TransferViewModel(final PaymentResourceAccount debtorResource, final PaymentResourceCreditorAccount creditorResource) {
        setDebtorResource(debtorResource);
        setCreditorResource(creditorResource);
        setAmount(Amount.NULL_VALUE);
        setClearingChoice(ClearingChoice.Unknown);
    }

    /**
     * The constructor goes through these overrides too, so the null replacement also applies at
     * construction.
     */
    @Override
    public void setDebtorResource(final PaymentResourceAccount debtorResource) {
        super.setDebtorResource(debtorResource == null ? new PaymentResourceAccount() : debtorResource);
    }

    @Override
    public void setCreditorResource(final PaymentResourceCreditorAccount creditorResource) {
        super.setCreditorResource(creditorResource == null ? new PaymentResourceCreditorAccount() : creditorResource);
    }

    @Override
    public void setAmount(Amount amount) {
        super.setAmount(amount == null ? Amount.NULL_VALUE : amount);
    }

    @JsonIgnore
    public String getCreditorName() {
        return creditorName;
    }

    @JsonIgnore
    public void setCreditorName(final String creditorName) {
        this.creditorName = creditorName;
    }

    @JsonIgnore
    public String getSenderAccountNo() {
        return getDebtorResource().getId();
    }

    /**
     * Falls back to 0 when getAmount returns null.
     */
    @JsonIgnore
    public long getAmountAsLong() {
        return getAmount() != null ? getAmount().getValue() : 0L;
    }

    @JsonIgnore
    public Date getTransferDate() {
        // Joda's LocalDate.toDate gives midnight of that date in the default time zone; null when
        // no payment date is set.
        return getPaymentDate() != null ? getPaymentDate().toDate() : null;
    }

    @JsonIgnore
    public String getSenderMessage() {
        return getDebtorResource().getMessage();
    }

    @JsonIgnore
    public String getReceiverMessage() {
        return getCreditorResource().getMessage();
    }

    @JsonIgnore
    public String getReceiverAccountNo() {
        
        return getCreditorResource().getId();
    }

    @JsonIgnore
    public String getCreditorReference() {
        return getCreditorResource().getCreditorReference();
    }

    @JsonIgnore
    public String getEndToEnd() {
        return getCreditorResource().getEndToEndReference();
    }

    @JsonIgnore
    public String getCreditorResourceName() {
        if (getCreditorResource().getAccount() != null){
            return getCreditorResource().getAccount().getName();
        }
        return null;
    }

    /**
     * Amount, creditor and debtor are copied only when present, so the constructor defaults stay
     * for nulls. Clearing choice, payment date and entity key are copied as given, so a null
     * clearing choice replaces Unknown.
     */
    public static TransferViewModel getTransferViewModel(final OutboxPaymentDetailsTransfer transfer) {
        final TransferViewModel tvModel = new TransferViewModel();
        if (transfer.getAmount() != null) {
            tvModel.setAmount(transfer.getAmount());
        }
        tvModel.setClearingChoice(transfer.getClearingChoice());
        if(transfer.getCreditorResource() != null){
            tvModel.setCreditorResource(transfer.getCreditorResource());
        }
        if(transfer.getDebtorResource() != null){
            tvModel.setDebtorResource(transfer.getDebtorResource());
        }
        tvModel.setPaymentDate(transfer.getPaymentDate());
        tvModel.setEntityKey(transfer.getEntityKey());
        transfer.setClearingChoice(transfer.getClearingChoice());
        return tvModel;
    }

    /**
     * An existing TransferViewModel is returned itself, not copied, so later changes to the result
     * also change the argument. Other transfers are copied like the outbox variant, without an
     * entity key.
     */
    public static TransferViewModel getTransferViewModel(final PaymentTransfer transfer) {
        if (transfer instanceof TransferViewModel) {
            return (TransferViewModel) transfer;
        }
        final TransferViewModel tvModel = new TransferViewModel();

        if (transfer.getAmount() != null) {
            tvModel.setAmount(transfer.getAmount());
        }
        tvModel.setClearingChoice(transfer.getClearingChoice());
        if(transfer.getCreditorResource() != null){
            tvModel.setCreditorResource(transfer.getCreditorResource());
        }
        if(transfer.getDebtorResource() != null){
            tvModel.setDebtorResource(transfer.getDebtorResource());
        }
        tvModel.setPaymentDate(transfer.getPaymentDate());
        return tvModel;
    }


    @JsonProperty
    public Object getEntityKey() {
        return entityKey;
    }
    @JsonProperty
    public void setEntityKey(Object entityKey) {
        this.entityKey = entityKey;
    }
}
