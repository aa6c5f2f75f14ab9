package dk.daldelia.android.transfer;

/**
 * Bank specific settings of the transfer screens. Set it in TransferConfigurationProvider.
 */
public interface TransferConfiguration {

    /**
     * @return true when transfers may be made in other currencies and with a clearing choice
     */
    boolean enableCurrencyFragment();

    /**
     * @return the message limits of the transfer screens
     */
    TransferActivity.State getTransferState();

    /**
     * @return the country variant of the one-screen transfer form
     */
    TransferActivityNoWizard.State getTransferNoWizardState();

    /**
     * @return true when the accounts of the customer's other agreements can be chosen as receiver
     */
    boolean isSharedAgreementsAccount();
}
