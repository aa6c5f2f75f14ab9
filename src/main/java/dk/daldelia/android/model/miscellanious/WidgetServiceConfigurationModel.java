/*
 * Holds one boolean per dashboard widget, which Jackson reads through the setters while skipping
 * unknown fields. Every flag starts true, so a missing field leaves its widget on and only a field
 * the bank sends as false turns it off. The static NULL_CONFIGURATION is a default-built instance,
 * so all of its flags read true. Callers read a widget's flag through its is-getter.
 */
package dk.daldelia.android.model.miscellanious;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.model.RestApiModel;

/**
 * Which dashboard widgets are in operation. A service is on unless the operational status turns it off.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WidgetServiceConfigurationModel implements RestApiModel {
    /**
     * Kept fixed so a serialized instance still reads back while the field set stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Used while no operational status is known: every widget is in operation.
     */
    public static final WidgetServiceConfigurationModel NULL_CONFIGURATION = new WidgetServiceConfigurationModel();

    /**
     * Initialised true here rather than in a constructor. Jackson builds the object with the
     * implicit no-argument constructor, so these initialisers run before any setter.
     */
    private boolean accountTransactionList = true;
    private boolean blockCard = true;
    private boolean createTransactionList = true;
    private boolean currency = true;
    /**
     * custody, deposit, netmeeting, outbox, paymentAgreement, spendingOverview and
     * totalkreditLoans also exist in ServiceConfiguration, where they default to false. The two
     * classes are separate objects and nothing here combines them.
     */
    private boolean custody = true;
    private boolean deposit = true;
    private boolean ePayments = true;
    private boolean favorites = true;
    private boolean findUs = true;
    private boolean markeds = true;
    private boolean netmeeting = true;
    private boolean outbox = true;
    private boolean paymentAgreement = true;
    private boolean spendingOverview = true;
    private boolean totalkreditLoans = true;
    private boolean userNotifications = true;

    /**
     * Example: a reply {"blockCard":false} leaves isAccountTransactionList true and makes
     * isBlockCard false.
     */
    public boolean isAccountTransactionList() {
        return accountTransactionList;
    }

    /**
     * A setter called on NULL_CONFIGURATION changes that shared instance for every caller that
     * holds it.
     */
    public void setAccountTransactionList(boolean accountTransactionList) {
        this.accountTransactionList = accountTransactionList;
    }

    public boolean isBlockCard() {
        return blockCard;
    }

    public void setBlockCard(boolean blockCard) {
        this.blockCard = blockCard;
    }

    public boolean isCreateTransactionList() {
        return createTransactionList;
    }

    public void setCreateTransactionList(boolean createTransactionList) {
        this.createTransactionList = createTransactionList;
    }

    public boolean isCurrency() {
        return currency;
    }

    public void setCurrency(boolean currency) {
        this.currency = currency;
    }

    public boolean isCustody() {
        return custody;
    }

    public void setCustody(boolean custody) {
        this.custody = custody;
    }

    public boolean isDeposit() {
        return deposit;
    }

    public void setDeposit(boolean deposit) {
        this.deposit = deposit;
    }

    public boolean isEPayments() {
        return ePayments;
    }

    public void setEPayments(boolean ePayments) {
        this.ePayments = ePayments;
    }

    public boolean isFavorites() {
        return favorites;
    }

    public void setFavorites(boolean favorites) {
        this.favorites = favorites;
    }

    public boolean isFindUs() {
        return findUs;
    }

    public void setFindUs(boolean findUs) {
        this.findUs = findUs;
    }

    public boolean isMarkeds() {
        return markeds;
    }

    public void setMarkeds(boolean markeds) {
        this.markeds = markeds;
    }

    public boolean isNetmeeting() {
        return netmeeting;
    }

    public void setNetmeeting(boolean netmeeting) {
        this.netmeeting = netmeeting;
    }

    public boolean isOutbox() {
        return outbox;
    }

    public void setOutbox(boolean outbox) {
        this.outbox = outbox;
    }

    public boolean isPaymentAgreement() {
        return paymentAgreement;
    }

    public void setPaymentAgreement(boolean paymentAgreement) {
        this.paymentAgreement = paymentAgreement;
    }

    public boolean isSpendingOverview() {
        return spendingOverview;
    }

    public void setSpendingOverview(boolean spendingOverview) {
        this.spendingOverview = spendingOverview;
    }

    public boolean isTotalkreditLoans() {
        return totalkreditLoans;
    }

    public void setTotalkreditLoans(boolean totalkreditLoans) {
        this.totalkreditLoans = totalkreditLoans;
    }

    /**
     * Notifications is one flag here, while ServiceConfiguration splits it into read and write, so
     * this class alone cannot tell which access is meant.
     */
    public boolean isUserNotifications() {
        return userNotifications;
    }

    public void setUserNotifications(boolean userNotifications) {
        this.userNotifications = userNotifications;
    }
}
