package dk.daldelia.android.integration;

import dk.daldelia.android.AbstractTaskActivity;

/**
 * Gives the activity a task reports to; null when there is none.
 */
public interface ActivityProvider {

    AbstractTaskActivity getTaskActivity();
}
