/*
 * Wraps one MessageServiceSubscription for display in a selectable list, adding a selection flag.
 */
package dk.daldelia.android.messageservice.model;

import java.io.Serializable;

public class MessageServiceItemViewModel implements Serializable{

	private static final long serialVersionUID = 1L;
	private MessageServiceSubscription mMessageServiceSubscription;
	/**
	 * Defaults to true, so every new wrapper starts selected.
	 */
	private boolean selected = true;

	public MessageServiceItemViewModel(MessageServiceSubscription messageServiceSubscription) {
		this.mMessageServiceSubscription = messageServiceSubscription;
	}

	public MessageServiceSubscription getmMessageServiceSubscription() {
		return this.mMessageServiceSubscription;
	}

	/**
	 * Replaces the wrapped subscription; it writes the same field that
	 * getmMessageServiceSubscription returns.
	 */
	public void setAccount(MessageServiceSubscription messageServiceSubscription) {
		this.mMessageServiceSubscription = messageServiceSubscription;
	}

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

	/**
	 * Flips the flag, so two calls restore the original state.
	 */
	public void toggle() {
		selected = !selected;
	}
}
