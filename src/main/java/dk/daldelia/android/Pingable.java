package dk.daldelia.android;

/**
 * Implemented by hosts that want to know when one of their fragments comes to the foreground.
 */
public interface Pingable {

    void ping();
}
