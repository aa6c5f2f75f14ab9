/*
 * Three delivery channels, each mapped to a localized label read from the application's string
 * resources.
 */
package dk.daldelia.android.messageservice.model;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.messageservice.R;

/**
 * How a notification reaches the user.
 */
public enum ContactType {

    MOBILE, EMAIL, APP;

    /**
     * Looked up on every call, like MessageServiceEventType's label.
     */
    public String getLabel() {
        switch (this) {
            case MOBILE:
                return MobilebankApplication.getMobilbankApplication().getString(R.string.notification_contact_type_label_mobile);
            case EMAIL:
                return MobilebankApplication.getMobilbankApplication().getString(R.string.notification_contact_type_label_email);
            // Of the three constants, only APP reaches this branch.
            default:
                return MobilebankApplication.getMobilbankApplication().getString(R.string.notification_contact_type_label_app);
        }
    }
}
