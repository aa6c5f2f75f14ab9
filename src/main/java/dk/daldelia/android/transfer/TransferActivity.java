package dk.daldelia.android.transfer;

/**
 * The transfer screen as the configurations name it: the one-screen form of
 * {@link TransferActivityNoWizard}, whose message limits the wizards and editors also use.
 */
public class TransferActivity extends TransferActivityNoWizard {

    /**
     * The message limits of a country.
     */
    public interface State {

        int getSenderMessageMaxLength();

        int getReceiverMessageMaxLength();
    }

    /**
     * DK: the limits of the DK form.
     */
    public static class DKState extends TransferActivityNoWizard.DKState implements State {
    }
}
