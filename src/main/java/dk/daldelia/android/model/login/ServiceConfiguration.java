/*
 * Maps the bank's per-agreement service flags from JSON into plain booleans, plus a nested
 * Investment object for the trading services. Callers read each flag through its is-getter.
 * Jackson fills the object through the setters and skips fields it does not know, so an extra flag
 * from the bank does not break parsing.
 */
package dk.daldelia.android.model.login;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.model.RestApiModel;

/**
 * The services the bank offers on the chosen agreement; a screen or widget is shown only when its service is on.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceConfiguration implements RestApiModel {
    /**
     * Kept fixed, since RestApiModel is Serializable, so a serialized copy still reads back after
     * compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every flag defaults to false, so a service the JSON leaves out counts as off. This is the
     * opposite of WidgetServiceConfigurationModel, whose flags default to true.
     */
    private boolean creditCard;
    private boolean custody;
    private boolean epayment;
    private boolean outbox;
    private boolean paymentCard;
    private boolean sharedAgreementAccounts;
    private boolean spendingOverview;
    /**
     * totalkredit and totalkreditLoans are separate flags with their own getters, and one can be
     * on while the other is off.
     */
    private boolean totalkredit;
    private boolean totalkreditLoans;
    private boolean transfer;
    /**
     * Reading and writing notification services are set separately, and neither implies the other
     * in this class.
     */
    private boolean userNotificationsServicesRead;
    private boolean userNotificationsServicesWrite;
    private boolean paymentAgreement;
    private boolean netmeeting;
    private boolean cardsOverview;
    /**
     * Null when the JSON has no investment object, so callers must check it before reading any of
     * its four flags.
     */
    private Investment investment;

    public boolean isCreditCard() {
        return creditCard;
    }

    /**
     * Jackson calls the setters while parsing; a later call changes the flag for whoever holds
     * this same object.
     */
    public void setCreditCard(boolean creditCard) {
        this.creditCard = creditCard;
    }

    public boolean isCustody() {
        return custody;
    }

    public void setCustody(boolean custody) {
        this.custody = custody;
    }

    public boolean isEpayment() {
        return epayment;
    }

    public void setEpayment(boolean epayment) {
        this.epayment = epayment;
    }

    public boolean isOutbox() {
        return outbox;
    }

    public void setOutbox(boolean outbox) {
        this.outbox = outbox;
    }

    public boolean isPaymentCard() {
        return paymentCard;
    }

    public void setPaymentCard(boolean paymentCard) {
        this.paymentCard = paymentCard;
    }

    public boolean isSharedAgreementAccounts() {
        return sharedAgreementAccounts;
    }

    public void setSharedAgreementAccounts(boolean sharedAgreementAccounts) {
        this.sharedAgreementAccounts = sharedAgreementAccounts;
    }

    public boolean isSpendingOverview() {
        return spendingOverview;
    }

    public void setSpendingOverview(boolean spendingOverview) {
        this.spendingOverview = spendingOverview;
    }

    public boolean isTotalkredit() {
        return totalkredit;
    }

    public void setTotalkredit(boolean totalkredit) {
        this.totalkredit = totalkredit;
    }

    public boolean isTotalkreditLoans() {
        return totalkreditLoans;
    }

    public void setTotalkreditLoans(boolean totalkreditLoans) {
        this.totalkreditLoans = totalkreditLoans;
    }

    public boolean isTransfer() {
        return transfer;
    }

    public void setTransfer(boolean transfer) {
        this.transfer = transfer;
    }

    public boolean isUserNotificationsServicesRead() {
        return userNotificationsServicesRead;
    }

    public void setUserNotificationsServicesRead(boolean userNotificationsServicesRead) {
        this.userNotificationsServicesRead = userNotificationsServicesRead;
    }

    public boolean isUserNotificationsServicesWrite() {
        return userNotificationsServicesWrite;
    }

    public void setUserNotificationsServicesWrite(boolean userNotificationsServicesWrite) {
        this.userNotificationsServicesWrite = userNotificationsServicesWrite;
    }

    public boolean isPaymentAgreement() {
        return paymentAgreement;
    }

    public void setPaymentAgreement(boolean paymentAgreement) {
        this.paymentAgreement = paymentAgreement;
    }

    public boolean isNetmeeting() {
        return netmeeting;
    }

    public void setNetmeeting(boolean netmeeting) {
        this.netmeeting = netmeeting;
    }

    public boolean isCardsOverview() {
        return cardsOverview;
    }

    public void setCardsOverview(boolean cardsOverview) {
        this.cardsOverview = cardsOverview;
    }

    public Investment getInvestment() {
        return investment;
    }

    /**
     * Replacing the investment object swaps all four investment flags at once.
     */
    public void setInvestment(Investment investment) {
        this.investment = investment;
    }

    /**
     * The investment services of the agreement.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Investment implements RestApiModel {
        private static final long serialVersionUID = 1L;

        /**
         * Like the outer flags, each defaults to false, so an Investment object with a missing
         * field has that service off.
         */
        private boolean trade;
        private boolean security;
        private boolean orderBook;
        private boolean deposit;

        /**
         * The investment flags are read independently; trade, security, order book and deposit do
         * not depend on each other here.
         */
        public boolean isTrade() {
            return trade;
        }

        public void setTrade(boolean trade) {
            this.trade = trade;
        }

        public boolean isSecurity() {
            return security;
        }

        public void setSecurity(boolean security) {
            this.security = security;
        }

        public boolean isOrderBook() {
            return orderBook;
        }

        public void setOrderBook(boolean orderBook) {
            this.orderBook = orderBook;
        }

        public boolean isDeposit() {
            return deposit;
        }

        public void setDeposit(boolean deposit) {
            this.deposit = deposit;
        }
    }
}
