package dk.daldelia.android.messageservice.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * An event type the user may subscribe to, and whether the bank charges a fee for it.
 */
public class Action implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private MessageServiceEventType eventType;
    private boolean chargesApply;

    public MessageServiceEventType getEventType() {
        return eventType;
    }

    public void setEventType(MessageServiceEventType eventType) {
        this.eventType = eventType;
    }

    public boolean isChargesApply() {
        return chargesApply;
    }

    public void setChargesApply(boolean chargesApply) {
        this.chargesApply = chargesApply;
    }
}
