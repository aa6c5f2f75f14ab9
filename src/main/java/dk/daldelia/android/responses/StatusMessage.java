package dk.daldelia.android.responses;

/**
 * A title and a message to show the user about the outcome of a request.
 */
public interface StatusMessage {

    String getTitle();

    String getMessage();
}
