/*
 * Runs one-off asynchronous requests for the attached activity and relays their outcome to it. An
 * activity that implements TaskCallback becomes the receiver on attach and is dropped on detach.
 * execute hands an Executor a listener that reads the receiver when each result arrives, so
 * results that arrive while no receiver is attached are dropped. start tells the Callback once
 * that the worker is ready.
 */
package dk.daldelia.android;

import android.app.Activity;
import android.util.Log;

import dk.daldelia.android.integration.NetworkError;

public class CommonTaskWorker extends AbstractWorker<CommonTaskWorker.Callback> {

    public interface Callback {

        public void workerReady();
    }

    public interface Executor<T> {

        public void execute(AbstractResponseListener<T> listener);
    }

    public interface TaskCallback<T> {

        public void done();

        public void error(NetworkError error, T details);

        public void success(T result);
    }

    private static final String TAG = CommonTaskWorker.class.getSimpleName();
    private boolean started;
    private TaskCallback taskCallback;

    @Override
    protected void start() {
        super.start();

        // started is set only after workerReady is delivered, so a start without a callback tries
        // again on the next start.
        if (hasCallback() && !started) {
            getCallback().workerReady();
            started = true;
        }
    }

    public boolean isStarted() {
        return started;
    }

    public <T> void execute(Executor<T> executor) {
        // Without a receiver nothing runs and the worker is not marked running.
        if (!hasTaskCallback()) {
            Log.w(TAG, "No task callback is installed. Ignoring request execute");
            return;
        }

        // The listener's done clears this running state.
        running();
        executor.execute(getListener());
    }

    /**
     * A new listener per request; it checks for a receiver at delivery time rather than keeping
     * the one present now.
     */
    private <T> AbstractResponseListener<T> getListener() {
        return new AbstractResponseListener<T>(this) {

            @Override
            public void success(T t) {
                if (hasTaskCallback()) {
                    getTaskCallback().success(t);
                }
            }

            @Override
            public void done() {
                stopped();
                if (hasTaskCallback()) {
                    getTaskCallback().done();
                }
            }

            @Override
            public void error(NetworkError error, T details) {
                // The base class handles the error before the receiver sees it.
                super.error(error, details);
                if (hasTaskCallback()) {
                    getTaskCallback().error(error, details);
                }
            }
        };
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement TaskCallback installs no callback.
        if (activity instanceof TaskCallback) {
            this.taskCallback = (TaskCallback) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.taskCallback = null;
    }

    private boolean hasTaskCallback() {
        return taskCallback != null;
    }

    private <T> TaskCallback<T> getTaskCallback() {
        return taskCallback;
    }
}
