/*
 * Holds one e-invoice entry on top of the amount, date and accounts kept by the inherited payment
 * card, and fills the shared e-payment view-model contract. Jackson builds it through the
 * annotated constructor from four properties. That constructor starts the receipt at Receipt.NONE
 * and leaves the original amount null until it is set. The copy constructor moves the inherited
 * card fields through their getters and setters and assigns its own fields directly. Whether an
 * entry is payable is the inverse of its isAftaleGiro flag.
 */
package dk.daldelia.android.payment.epayment.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.model.PaymentResourceAccount;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.sharedpayment.model.PaymentCard;

public class EFakturaModel extends PaymentCard implements EPaymentViewModel {

    private static final long serialVersionUID = 1L;

    /**
     * Final and set once. getEcardNumber renders it as a decimal string, so 4711 becomes "4711".
     */
    private final long invoiceNumber;

    private final String contentProviderName;

    private final boolean isAftaleGiro;

    /**
     * Starts as Receipt.NONE from the JSON constructor and changes only through setReceipt or the
     * copy constructor.
     */
    private Receipt receipt;

    private Amount minimumAmount;

    /**
     * Not among the constructor properties, so it stays null until setOrigAmount runs or a copy
     * takes it from another instance.
     */
    private Amount origAmount;

    /**
     * Jackson matches the four named JSON properties to these parameters. The inherited card
     * fields are not passed here.
     */
    @JsonCreator
    public EFakturaModel(@JsonProperty("invoiceNumber") long invoiceNumber,
            @JsonProperty("contentProviderName") String contentProviderName,
            @JsonProperty("isAftaleGiro") boolean isAftaleGiro,
            @JsonProperty("minimumAmount") Amount minimumAmount) {
        this.invoiceNumber = invoiceNumber;
        this.contentProviderName = contentProviderName;
        this.isAftaleGiro = isAftaleGiro;
        this.receipt = Receipt.NONE;
        this.minimumAmount = minimumAmount;
    }

    /**
     * The implicit super() runs first. Card fields then go through the superclass setters, and the
     * own fields are assigned by reference, so this copy and other hold the same Receipt and
     * Amount objects.
     */
    public EFakturaModel(EFakturaModel other) {
        this.setInvoice(other.getInvoice());
        this.setAmount(other.getAmount());
        this.setPaymentDate(other.getPaymentDate());
        this.setDebtorResource(other.getDebtorResource());
        this.setCreditorResource(other.getCreditorResource());

        this.invoiceNumber = other.invoiceNumber;
        this.contentProviderName = other.contentProviderName;
        this.isAftaleGiro = other.isAftaleGiro;
        this.receipt = other.receipt;
        this.minimumAmount = other.minimumAmount;
        this.origAmount = other.origAmount;
    }
    
    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getContentProviderName() {
        return contentProviderName;
    }

    /**
     * Ignored by Jackson, so the provider name is serialized once, under contentProviderName, and
     * not again as a label.
     */
    @Override
    @JsonIgnore
    public String getLabel() {
        return contentProviderName;
    }

    @Override
    @JsonIgnore
    public boolean isAftaleGiro() {
        return isAftaleGiro;
    }

    /**
     * Unlike isAftaleGiro() this getter is not ignored. Jackson derives the property name
     * isAftaleGiro from it, which matches the constructor parameter, so the flag survives a round
     * trip.
     */
    public boolean getIsAftaleGiro() {
        return isAftaleGiro;
    }

    @JsonIgnore
    public boolean isPayable() {
        // An entry with isAftaleGiro true reports false here, and the other way round.
        return !isAftaleGiro;
    }

    @Override
    @JsonIgnore
    public CurrencyType getCurrency() {
        // With no amount set, for example right after JSON construction, the currency comes from
        // the app-wide configuration instead.
        return getAmount() != null
                ? getAmount().getCurrency()
                : MobilebankConfiguration.getInstance().getCurrency();
    }

    @Override
    @JsonIgnore
    public String getEcardNumber() {
        return String.valueOf(getInvoiceNumber());
    }

    @JsonIgnore
    @Override
    public void setDebtorResourceId(String id) {
        // When no debtor account exists yet, one is built from the id. Otherwise the existing
        // account keeps its other fields and only its id changes.
        if (getDebtorResource() == null) {
            setDebtorResource(PaymentResourceAccount.create(id));
        } else {
            getDebtorResource().setId(id);
        }
    }

    @Override
    @JsonIgnore
    public Receipt getReceipt() {
        return receipt;
    }

    @Override
    @JsonIgnore
    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
    }

    @Override
    @JsonIgnore
    public Amount getMinimumAmount() {
        return minimumAmount;
    }

    @Override
    public void setMinimumAmount(Amount minimumAmount) {
        this.minimumAmount = minimumAmount;
    }

    @Override
    @JsonIgnore
    public Amount getOrigAmount() {
        return origAmount;
    }

    @Override
    public void setOrigAmount(Amount origAmount) {
        this.origAmount = origAmount;
    }
}
