package dk.daldelia.android.util;

/**
 * Told by ConnectionChecker when the network connection comes and goes.
 */
public interface OnConnectionChangeListener {

    void onConnectionReestablished();

    void onConnectionLost();

    /**
     * The first state seen after registering, connected or not.
     */
    void onConnectionStatusDetected(boolean isConnected);
}
