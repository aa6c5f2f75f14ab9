/*
 * Read-only record of one custody movement: it has only getters, so nothing in the class changes
 * its fields once the object is filled.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

/**
 * One movement of a custody: a trade or another event (dividend, fee, ...) described by its type
 * text.
 */
public class CustodyTransaction implements RestApiModel {

    /**
     * BUY and SELL mark trades; OTHER groups every remaining event, which only transactionTypeText
     * tells apart.
     */
    public enum TransactionType {
        BUY,
        SELL,
        OTHER
    }

    private String orderNumber;
    private TransactionType transactionType;
    private String transactionTypeText;
    private String securityName;
    private Amount transactionPrice;
    /**
     * Kept apart from transactionPrice, so a screen can show both for the same movement.
     */
    private Amount stockPrice;
    private Timestamp transactionDate;

    public String getOrderNumber() {
        return orderNumber;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public String getTransactionTypeText() {
        return transactionTypeText;
    }

    public String getSecurityName() {
        return securityName;
    }

    public Amount getTransactionPrice() {
        return transactionPrice;
    }

    public Amount getStockPrice() {
        return stockPrice;
    }

    public Timestamp getTransactionDate() {
        return transactionDate;
    }
}
