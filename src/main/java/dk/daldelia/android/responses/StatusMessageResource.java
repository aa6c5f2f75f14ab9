/*
 * Keeps two string resource ids and looks their texts up through the application object on each
 * call, so the texts come from the resources in effect at that moment.
 */
package dk.daldelia.android.responses;

import dk.daldelia.android.MobilebankApplication;

/**
 * A status message with the app's own texts, given as string resources.
 */
public class StatusMessageResource implements StatusMessage {
    private final int titleId;
    private final int messageId;

    /**
     * The ids are not checked here, so a bad id fails only when its text is read.
     */
    public StatusMessageResource(int titleId, int messageId) {
        this.titleId = titleId;
        this.messageId = messageId;
    }

    @Override
    public String getTitle() {
        return MobilebankApplication.getMobilbankApplication().getString(titleId);
    }

    @Override
    public String getMessage() {
        return MobilebankApplication.getMobilbankApplication().getString(messageId);
    }
}
