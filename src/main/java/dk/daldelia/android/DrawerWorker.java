/*
 * Keeps the drawer's overview summary current. It registers for agreement and overview change
 * events through GenericListener on create and unregisters on destroy. Each event, and each start,
 * calls updateOverview, which fetches the overview through OverviewService and passes it to the
 * Callback if one is attached; failures are only logged.
 */
package dk.daldelia.android;

import android.os.Bundle;
import android.util.Log;

import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnOverviewChangedListener;
import dk.daldelia.android.integration.OverviewService;
import dk.daldelia.android.model.miscellanious.Overview;

public class DrawerWorker extends AbstractWorker<DrawerWorker.Callback> implements OnAgreementChangedListener, OnOverviewChangedListener {

    /**
     * Receives each overview fetched while a callback is attached.
     */
    interface Callback {

        public void onOverviewUpdated(Overview overview);
    }

    /**
     * The suffix is appended without a separator.
     */
    private static final String TAG = DrawerWorker.class.getName() + "TAG";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each registration here is paired with an unregister in onDestroy.
        GenericListener.registerListener(this, OnAgreementChangedListener.class);
        GenericListener.registerListener(this, OnOverviewChangedListener.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GenericListener.unregisterListener(this, OnAgreementChangedListener.class);
        GenericListener.unregisterListener(this, OnOverviewChangedListener.class);
    }

    void updateOverview() {
        // Only fetch the overview when logged in with a preferred agreement
        if (MobilebankApplication.isLoggedIn() && getBankConfiguration().getPreferredAgreement() != null) {
            // The fetch is asynchronous; a result that arrives with no callback attached is
            // dropped.
            OverviewService.getOverview(new AbstractResponseListener<Overview>(this) {

                @Override
                public void success(Overview overview) {
                    if (hasCallback()) {
                        getCallback().onOverviewUpdated(overview);
                    }
                }

                @Override
                public void error(NetworkError error, Overview details) {
                    // A null error is logged as unknown.
                    Log.w(TAG, "Unable to obtain overview because of " + (error == null ? "unknown" : error.getMessage()));
                }
            });
        }
    }

    @Override
    public void agreementChanged() {
        updateOverview();
    }

    @Override
    protected void start() {
        // Fetches the overview again each time the worker starts.
        updateOverview();
    }

    @Override
    public void overviewChanged() {
        updateOverview();
    }

    private BankConfiguration getBankConfiguration() {
        return MobilebankConfiguration.getInstance();
    }
}
