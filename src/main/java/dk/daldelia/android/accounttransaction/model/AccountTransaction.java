/*
 * Common read-only view of an entry in an account listing, be it a reservation, a booked movement
 * or a future payment, which TransactionType tells apart.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.account.model.ClearingType;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

import java.util.Date;

public interface AccountTransaction extends RestApiModel {
    enum TransactionType {
        RESERVATION, MOVEMENT, FUTURE_PAYMENT;
        /**
         * Each constant uses the no-argument constructor, so the colour is 0 until
         * setBackgroundColor is called.
         */
        @SuppressWarnings("unused")
        int color;

        TransactionType() {
            this(0);
        }

        TransactionType(int color) {
            this.color = color;
        }

        /**
         * Enum constants are single shared instances, so a colour set here applies everywhere that
         * type is used.
         */
        public void setBackgroundColor(int color) {
            this.color = color;
        }

        public int getBackgroundColor() {
            return color;
        }
    }

    /**
     * Typed as Object; each implementation decides the actual key type.
     */
    Object getEntityKey();

    String getText();

    String getOriginalText();

    Amount getAmount();

    Amount getBalance();

    Date getDate();

    Date getSignDate();

    ClearingType getDayClearing();

    String getSpendingOverviewCategoryLabel();

    String getSpendingOverviewSubCategoryLabel();

    Icon getSpendingOverviewIcon();

    TransactionType getTransactionType();
}
