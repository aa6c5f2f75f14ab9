package dk.daldelia.android.deposit;

/**
 * Callback for the {@link DepositContentFragment} containing the implementation that handles the
 * Infobutton in the ActionBar
 */
public interface DepositContentListCallback {
    /**
     * Called when the data model has been set.
     * Signals that an actionBar item should be set to active/inactive.
     * @param currentDepositLoaded True iff data has been loaded
     */
    void currentDepositLoaded(boolean currentDepositLoaded);
}
