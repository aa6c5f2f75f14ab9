/*
 * Sends the launch data request through LaunchService and passes a successful Launch to the
 * callback. Cancellation and errors are swallowed, so the callback hears only of success.
 */
package dk.daldelia.android.login.launch;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.login.launch.model.Launch;
import dk.daldelia.android.login.launch.service.LaunchService;

/**
 * Handle launch service worker
 */
public class LaunchWorker extends AbstractWorker<LaunchWorker.Callback> {

    static LaunchWorker newInstance() {
        return new LaunchWorker();
    }

    /**
     * No result reaches the activity on failure; AbstractLaunchActivity calls this again on each
     * resume for as long as it has no response.
     */
    void getLaunchData() {
        LaunchService.getLaunchData(new AbstractResponseListener<Launch>(this) {

            @Override
            public void success(Launch launch) {
                getCallback().onSuccess(launch);
            }

            @Override
            public void cancel() {
            }

            @Override
            public void error(NetworkError networkError, Launch launch) {

            }
        });
    }

    interface Callback {
        void onSuccess(Launch launch);
    }

}
