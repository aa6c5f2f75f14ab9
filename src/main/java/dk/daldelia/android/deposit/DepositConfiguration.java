package dk.daldelia.android.deposit;

/**
 * Host configuration read by the deposit screens: the states that build their content.
 */
public interface DepositConfiguration {

    DepositContentActivity.State getDepositContentActivityState();

    DepositContentDetailActivity.State getDepositContentDetailState();
}
