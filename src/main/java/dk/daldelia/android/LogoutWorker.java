/*
 * Fetches the overview from the server so a logout flow can learn how many items are still waiting
 * in the outbox, and hands that count and the caller's restart flag back through Callback.
 */
package dk.daldelia.android;

import android.util.Log;

import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.OverviewService;
import dk.daldelia.android.model.miscellanious.Overview;

public class LogoutWorker extends AbstractWorker<LogoutWorker.Callback> {

    private final static String TAG = LogoutWorker.class.getName() + "TAG";
    private int numberInOutbox = 0;

    public static LogoutWorker newInstance() {
        return new LogoutWorker();
    }

    /**
     * On success the count comes from the retrieved overview and is reported only when a callback
     * is attached and the overview is not null. On error the numberInOutbox field, initialized to
     * 0, is reported instead and the failure is logged.
     */
    public void getOverview(final boolean restart) {
        OverviewService.getOverview(new AbstractResponseListener<Overview>(this) {
            @Override
            public void success(Overview retrievedOverview) {
                if ((hasCallback()) && (retrievedOverview != null)) {
                    final int numberInOutbox = retrievedOverview.getOutBoxCount();
                    getCallback().logoutGetOverviewDone(numberInOutbox, restart);
                }
            }

            @Override
            public void error(NetworkError networkError, Overview retrievedOverview) {
                getCallback().logoutGetOverviewDone(numberInOutbox, restart);
                Log.w(TAG, "Unable to obtain overview because of " + ((networkError==null) ? "unknown" : networkError.getMessage()));
            }
        });
    }

    interface Callback {
        void logoutGetOverviewDone(int numberInOutbox, boolean restart);
    }
}
