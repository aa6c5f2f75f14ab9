/*
 * Serializable list-row model that pairs a fixed view type with a LineItem, an optional caption
 * text and an optional Amount sum. Only the view type is fixed once built; the item, text and sum
 * can each be replaced through setters.
 */
package dk.daldelia.android.sharedpayment.outbox.model;

import dk.daldelia.android.model.Amount;

import java.io.Serializable;

public class OutboxReceiptPaymentItemViewModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int mViewType;
    private LineItem mReceiptPayment;
    private String mText;
    private Amount mSum;

    public OutboxReceiptPaymentItemViewModel(int viewType, LineItem receiptPayment) {
        // Shorthand for rows without a caption or total: text and sum stay null, so anyone reading
        // getText or getSum must handle null.
        this(viewType, receiptPayment, null, null);
    }

    public OutboxReceiptPaymentItemViewModel(int viewType, LineItem receiptPayment, String text, Amount sum) {
        mViewType = viewType;
        mReceiptPayment = receiptPayment;
        mText = text;
        mSum = sum;
    }

    public int getViewType() {
        return mViewType;
    }

    public LineItem getReceiptPayment() {
        return mReceiptPayment;
    }

    public void setReceiptPayment(LineItem receiptPayment) {
        mReceiptPayment = receiptPayment;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public Amount getSum() {
        return mSum;
    }

    public void setSum(Amount sum) {
        mSum = sum;
    }
}
