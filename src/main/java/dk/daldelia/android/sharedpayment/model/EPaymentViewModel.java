/*
 * Declares what the e-payment screens read and change on one unpaid e-payment or e-invoice: its
 * number and label, its amounts and date, the currency, the debtor and creditor resources, and the
 * receipt. Because it extends Serializable, every implementation must be serializable.
 */
package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.account.model.PaymentResourceAccount;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;

import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * An unpaid e-payment or e-invoice as the e-payment screens show and edit it.
 */
public interface EPaymentViewModel extends Serializable {

    String getEcardNumber();

    String getLabel();

    Amount getAmount();

    void setAmount(Amount amount);

    LocalDate getPaymentDate();

    void setPaymentDate(LocalDate paymentDate);

    CurrencyType getCurrency();

    Amount getMinimumAmount();

    void setMinimumAmount(Amount minimumAmount);

    Amount getOrigAmount();

    void setOrigAmount(Amount origAmount);

    /**
     * The debtor is set as an id but read back as a PaymentResourceAccount, and turning one into
     * the other is left to the implementation.
     */
    void setDebtorResourceId(String id);

    PaymentResourceAccount getDebtorResource();

    PaymentResourceCreditorPaymentCard getCreditorResource();

    Receipt getReceipt();

    void setReceipt(Receipt receipt);

    boolean isAftaleGiro();
}
