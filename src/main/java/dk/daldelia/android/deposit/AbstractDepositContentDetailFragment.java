package dk.daldelia.android.deposit;

import dk.daldelia.android.AbstractTaskFragment;

/**
 * An abstract class to share code between the fragments showing a single deposit content detail.
 */
public abstract class AbstractDepositContentDetailFragment extends AbstractTaskFragment {

    /**
     * Called by the activity that hold the Fragment to retrieve the title of the detail shown.
     */
    abstract String getTitle();
}
