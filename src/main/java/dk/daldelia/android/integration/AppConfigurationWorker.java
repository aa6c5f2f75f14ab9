/*
 * Fetches the app configuration once per request through CoreService and reports progress to an
 * optional callback. The ready event fires on the first start that has a callback. A fetch is
 * ignored while another one is running, and each fetch ends in done, whether or not a model
 * arrived.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;

public class AppConfigurationWorker extends AbstractWorker<AppConfigurationWorker.Callback> {
    /**
     * Makes the ready event fire at most once per instance, even if start runs again.
     */
    private boolean started = false;

    public interface Callback {
        void appConfigurationWorkerReady();
        void appConfigurationWorkerModelReceived(AppConfigurationModel model);
        void appConfigurationWorkerDone();
    }

    static AppConfigurationWorker newInstance() {
        return new AppConfigurationWorker();

    }

    @Override
    protected void start() {
        super.start();
        if (hasCallback() && !started) {
            getCallback().appConfigurationWorkerReady();
            started = true;
        }
    }

    public void getAppConfiguration() {
        // Drops overlapping requests. running() and the stopped() in done bracket one fetch.
        if (isRunning()) {
            return;
        }
        running();

        CoreService.getAppConfiguration(new AbstractResponseListener<AppConfigurationModel>(this) {
            @Override
            public void success(AppConfigurationModel model) {
                // A null model skips the model callback, but done still fires.
                if (model == null) {
                    return;
                }

                if (AppConfigurationWorker.this.hasCallback()) {
                    AppConfigurationWorker.this.getCallback().appConfigurationWorkerModelReceived(model);
                }
            }

            @Override
            public void done() {
                // The base done runs first, then the worker is marked stopped, and only then is
                // the callback told the fetch is done.
                super.done();
                AppConfigurationWorker.this.stopped();
                if (AppConfigurationWorker.this.hasCallback()) {
                    AppConfigurationWorker.this.getCallback().appConfigurationWorkerDone();
                }
            }
        });
    }
}
