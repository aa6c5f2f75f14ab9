package dk.daldelia.android.responses;

/**
 * A status message with the texts given by the bank.
 */
public class StatusMessageApi implements StatusMessage {
    private final String title;
    private final String message;

    public StatusMessageApi(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
