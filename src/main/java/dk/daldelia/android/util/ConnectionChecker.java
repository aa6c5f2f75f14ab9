/*
 * Keeps a single BroadcastReceiver that turns connectivity broadcasts into callbacks on registered
 * listeners. Registering the first listener subscribes the receiver to CONNECTIVITY_ACTION, and
 * removing the last one unsubscribes it. For each broadcast, onReceive reads the active network,
 * drops repeats and failover notices, and reports either an initial status or a lost or
 * re-established connection. The first-receive flag and the last network info are shared between
 * registration and onReceive.
 */
package dk.daldelia.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;

public class ConnectionChecker extends BroadcastReceiver {

    //  Fields

    private static ConnectionChecker instance;
    /**
     * A set, so registering the same listener twice adds it once and does not register the
     * receiver again.
     */
    private HashSet<OnConnectionChangeListener> listeners = new HashSet<>();
    private NetworkInfo lastNetworkInfo;
    private Context context;
    private boolean isRegistered = false;
    private boolean isFirstReceive = true;
    private ConnectivityManager connectivityManager;
    private AndroidObjectFactory androidObjectFactory;

    //  Constructors

    private ConnectionChecker(Context context, AndroidObjectFactory androidObjectFactory) {
        this.context = context;
        this.androidObjectFactory = androidObjectFactory;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    //  Singleton

    public static ConnectionChecker getInstance(Context ctx, AndroidObjectFactory androidObjectFactory) {
        // The first call's Context and factory are kept; later arguments are ignored once the
        // instance exists.
        if (instance == null) {
            instance = new ConnectionChecker(ctx, androidObjectFactory);
        }
        return instance;
    }

    //  APIs

    public synchronized void registerOnConnectionChangeListener(OnConnectionChangeListener listener) {
        listeners.add(listener);
        // Registration happens only on the transition from zero to one listener. The first-receive
        // flag is re-armed first so the broadcast delivered on registration is reported as a
        // status.
        if (listeners.size() == 1) {
            IntentFilter intentFilter = androidObjectFactory.createIntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            setFirstReceive(true);
            context.registerReceiver(this, intentFilter);
            isRegistered = true;
        }
    }

    public synchronized void unregisterOnConnectionChangeListener(OnConnectionChangeListener listener) {
        listeners.remove(listener);
        // isRegistered guards against unregistering a receiver that was never registered, for
        // example when removing a listener that was never added.
        if (listeners.isEmpty() && isRegistered) {
            context.unregisterReceiver(this);
            isRegistered = false;
        }
    }

    //  Implementation of interface

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Ignore duplicate notifications
        if (lastNetworkInfo != null && lastNetworkInfo.equals(networkInfo)) {
            return;
        }

        setLastNetworkInfo(networkInfo);

        // With no active network, listeners get onConnectionLost even on the first receive, and
        // isFirstReceive stays true.
        if (networkInfo == null) {
            notifyConnectionLost();
            return;
        }

        boolean isConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
        // Failover broadcasts are dropped after lastNetworkInfo is updated but before the
        // first-receive flag is cleared.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false)) {
            return;
        }
        // Registering ConnectionChecker triggers the first call, this call shouldn't have any effect,
        // it is here just to get an info about connection status.
        if (isFirstReceive) {
            // Example: after the first listener registers on a connected device, the first
            // broadcast produces onConnectionStatusDetected(true). A later broadcast with a
            // different network and EXTRA_NO_CONNECTIVITY set produces onConnectionLost.
            notifyConnectionStatusDetected(isConnected);
        } else {
            if (isConnected) {
                notifyConnectionReestablished();
            } else {
                notifyConnectionLost();
            }
        }
        setFirstReceive(false);
    }

    public boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Queries the system directly each time, independent of the broadcast state kept above.
        return networkInfo != null && networkInfo.isConnected();
    }

    //  Helper methods

    private void setFirstReceive(boolean firstReceive) {
        isFirstReceive = firstReceive;
    }

    private void setLastNetworkInfo(NetworkInfo networkInfo) {
        lastNetworkInfo = networkInfo;
    }

    private synchronized void notifyConnectionReestablished() {
        for (OnConnectionChangeListener listener : listeners) {
            listener.onConnectionReestablished();
        }
    }

    private synchronized void notifyConnectionLost() {
        for (OnConnectionChangeListener listener : listeners) {
            listener.onConnectionLost();
        }
    }

    private synchronized void notifyConnectionStatusDetected(boolean isConnected) {
        for (OnConnectionChangeListener listener : listeners) {
            listener.onConnectionStatusDetected(isConnected);
        }
    }
}
