/*
 * Holds one unpaid e-card payment, extending the shared payment card with a card number, an
 * untyped entity key map, a label and two amount limits. It fills the same view-model contract as
 * the e-invoice model. It reports isAftaleGiro as false and isPayable as true for every instance.
 * The receipt starts at Receipt.NONE, and the currency falls back to the configured one when no
 * amount is set.
 */
package dk.daldelia.android.payment.epayment.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.model.PaymentResourceAccount;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.sharedpayment.model.PaymentCard;

import java.util.Map;

public class EPayment extends PaymentCard implements EPaymentViewModel {

    private static final long serialVersionUID = 1L;

    /**
     * geteCardNumber and getEcardNumber return this same field. Only the second is ignored by
     * Jackson, so the JSON property name comes from geteCardNumber and seteCardNumber.
     */
    private String eCardNumber;

    /**
     * Keys and values are stored as given; nothing in this class reads them.
     */
    private Map<String, Object> entityKey;

    private String label;

    /**
     * Backs getMinimumAmount and setMinimumAmount from the view-model interface. The getter is
     * hidden from Jackson but the setter is not.
     */
    private Amount minAmount;

    private Amount origAmount;

    private Receipt receipt = Receipt.NONE;

    public Map<String, Object> getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(Map<String, Object> entityKey) {
        this.entityKey = entityKey;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String geteCardNumber() {
        return eCardNumber;
    }

    public void seteCardNumber(String eCardNumber) {
        this.eCardNumber = eCardNumber;
    }

    @Override
    @JsonIgnore
    public CurrencyType getCurrency() {
        return getAmount() != null
                ? getAmount().getCurrency()
                : MobilebankConfiguration.getInstance().getCurrency();
    }

    @Override
    @JsonIgnore
    public String getEcardNumber() {
        return eCardNumber;
    }

    @Override
    @JsonIgnore
    public Amount getMinimumAmount() {
        return minAmount;
    }

    @Override
    @JsonIgnore
    public Amount getOrigAmount() {
        return origAmount;
    }

    @Override
    @JsonIgnore
    public void setDebtorResourceId(String id) {
        if (getDebtorResource() == null) {
            // A blank account is created first when none exists, so both paths end in the same
            // setId call on the current debtor account.
            setDebtorResource(new PaymentResourceAccount());
        }
        getDebtorResource().setId(id);
    }

    @Override
    @JsonIgnore
    public Receipt getReceipt() {
        return receipt;
    }

    @Override
    public void setMinimumAmount(Amount minimumAmount) {
        this.minAmount = minimumAmount;
    }

    @Override
    @JsonIgnore
    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
    }

    @Override
    public void setOrigAmount(Amount origAmount) {
        this.origAmount = origAmount;
    }
    
    @Override
    @JsonIgnore
    public boolean isAftaleGiro() {
        // A constant false here, together with the constant true from isPayable, means every
        // e-card payment is offered as payable.
        return false;
    }

    @JsonIgnore
    public boolean isPayable() {
        return true;
    }
}
