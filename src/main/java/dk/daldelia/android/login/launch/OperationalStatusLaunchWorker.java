/*
 * Runs one operational status fetch at a time and reports the result to an attached Callback.
 * getOperationalStatus marks the worker as running, announces the start and passes
 * OperationalStatusService a listener. A non-null status goes to onOperationalStatus and a null
 * one to onNormalStatus, while an error flags the service and calls onError. The listener's done
 * step clears the running mark and calls onWorkerDone, which lets the next fetch start.
 */
package dk.daldelia.android.login.launch;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.login.launch.model.OperationalStatus;
import dk.daldelia.android.login.launch.service.OperationalStatusService;

/**
 * Fetches the operational status for the login screen. An empty answer means normal operation.
 */
public class OperationalStatusLaunchWorker extends AbstractWorker<OperationalStatusLaunchWorker.Callback> {

    public static OperationalStatusLaunchWorker newInstance() {
        return new OperationalStatusLaunchWorker();
    }

    /**
     * Ignored while a fetch is running. With clearCache the status is fetched again rather than
     * taken from the cache.
     */
    public void getOperationalStatus(boolean clearCache) {
        // Without this guard, a second call would start a parallel fetch and report its result
        // twice.
        if (isRunning()) {
            return;
        }
        running();
        if (hasCallback()) {
            getCallback().onWorkerStarted();
        }
        OperationalStatusService.getOperationalStatus(new AbstractResponseListener<OperationalStatus>(this) {
            @Override
            public void success(OperationalStatus status) {
                // Each report is skipped when no callback is attached, but the fetch still
                // finishes and clears its running mark.
                if (hasCallback()) {
                    if (status != null) {
                        getCallback().onOperationalStatus(status);
                    } else {
                        getCallback().onNormalStatus();
                    }
                }
            }

            @Override
            public void error(NetworkError networkError, OperationalStatus status) {
                OperationalStatusService.flagNetworkError();
                if (hasCallback()) {
                    getCallback().onError();
                }
            }

            @Override
            public void done() {
                super.done();
                // stopped() must run here, or isRunning stays true and every later call returns at
                // once.
                stopped();
                if (hasCallback()) {
                    getCallback().onWorkerDone();
                }
            }
        }, clearCache);
    }

    public interface Callback {
        void onWorkerStarted();

        void onWorkerDone();

        void onOperationalStatus(OperationalStatus status);

        void onError();

        void onNormalStatus();
    }
}
