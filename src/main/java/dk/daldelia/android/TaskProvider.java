package dk.daldelia.android;

import dk.daldelia.android.task.AbstractAsync;

/**
 * Supplies the task a TaskManagerFragment runs and receives its result.
 *
 * @param <P> the task's parameter type
 * @param <T> the result type
 */
public interface TaskProvider<P, T> {

    AbstractAsync.AsyncTaskWrapper<P, T> loadData(AbstractResponseListener<T> listener);

    void dataLoaded(T result);
}
