/*
 * Holds one outbox receipt as plain getter and setter data: an id, the received date as text, and
 * two nested holders, one with per-state payment counts and one with per-state sums.
 * OutboxReceiptPayments reuses the nested PaymentsAmounts type for the sums of one receipt's
 * payments. No method checks or derives anything, so the counts and sums are kept exactly as
 * given, and nothing ties the totals to the per-state values.
 */
package dk.daldelia.android.sharedpayment.outbox.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

/**
 * A receipt for payments sent from the outbox together (outbox/receipts): how many there were in
 * each state and their amounts.
 */
public class OutboxReceipt implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Stored as a String, so no date parsing or formatting happens in this class.
     */
    private String receivedDateText;
    /**
     * Null until set; the getter returns the stored object itself, so changes made through it are
     * seen here too.
     */
    private PaymentsCounts paymentsCounts;
    private PaymentsAmounts paymentsAmounts;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReceivedDateText() {
        return receivedDateText;
    }

    public void setReceivedDateText(String receivedDateText) {
        this.receivedDateText = receivedDateText;
    }

    public PaymentsCounts getPaymentsCounts() {
        return paymentsCounts;
    }

    public void setPaymentsCounts(PaymentsCounts paymentsCounts) {
        this.paymentsCounts = paymentsCounts;
    }

    public PaymentsAmounts getPaymentsAmounts() {
        return paymentsAmounts;
    }

    public void setPaymentsAmounts(PaymentsAmounts paymentsAmounts) {
        this.paymentsAmounts = paymentsAmounts;
    }

    /**
     * The number of payments in all and in each state.
     */
    public static class PaymentsCounts implements RestApiModel {

        private static final long serialVersionUID = 1L;

        /**
         * Primitive counts default to 0 when never set, so an absent count cannot be told apart
         * from a real zero.
         */
        private int all;
        /**
         * Boxed, unlike waiting and received, so rejected and approved stay null when never set; a
         * caller that unboxes them into an int gets a NullPointerException in that case.
         */
        private Integer rejected;
        private int waiting;
        private int received;
        private Integer approved;

        public int getAll() {
            return all;
        }

        public void setAll(int all) {
            this.all = all;
        }

        public Integer getRejected() {
            return rejected;
        }

        public void setRejected(Integer rejected) {
            this.rejected = rejected;
        }

        public int getWaiting() {
            return waiting;
        }

        public void setWaiting(int waiting) {
            this.waiting = waiting;
        }

        public int getReceived() {
            return received;
        }

        public void setReceived(int received) {
            this.received = received;
        }

        public Integer getApproved() {
            return approved;
        }

        public void setApproved(Integer approved) {
            this.approved = approved;
        }
    }

    /**
     * The sum of the payments in all and in each state.
     */
    public static class PaymentsAmounts implements RestApiModel {

        private static final long serialVersionUID = 1L;

        /**
         * Each sum is null until set; total is stored as given and is not computed from the
         * per-state sums.
         */
        private Amount total;
        private Amount rejected;
        private Amount waiting;
        private Amount received;
        private Amount approved;

        public Amount getTotal() {
            return total;
        }

        public void setTotal(Amount total) {
            this.total = total;
        }

        public Amount getRejected() {
            return rejected;
        }

        public void setRejected(Amount rejected) {
            this.rejected = rejected;
        }

        public Amount getWaiting() {
            return waiting;
        }

        public void setWaiting(Amount waiting) {
            this.waiting = waiting;
        }

        public Amount getReceived() {
            return received;
        }

        public void setReceived(Amount received) {
            this.received = received;
        }

        public Amount getApproved() {
            return approved;
        }

        public void setApproved(Amount approved) {
            this.approved = approved;
        }
    }
}
