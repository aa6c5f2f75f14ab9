/*
 * Lists the kinds of events a user can subscribe to notifications for, and maps each one to a
 * localized display label. Unlike FrequencyType, which fixes its labels when the class is
 * initialised, getLabel looks up the string resource through the application singleton on every
 * call, so it follows the current resource configuration. The enum itself holds no state beyond
 * its constants.
 */
package dk.daldelia.android.messageservice.model;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.messageservice.R;

public enum MessageServiceEventType {

    /**
     * Declaration order fixes ordinal() and the order values() returns, so reordering changes
     * both.
     */
    ECARD, LETTER, BALANCE, BALANCE_LESS_THAN, BALANCE_GRT_THAN, DEPOSIT_GRT_THAN, PAYMENT_GRT_THAN,
    EXPRESS_PAYMENT, INCOMPLETE_PAYMENT, EXPRES_TRANSFER_STATUS, SECURE_MESSAGE;

    public String getLabel(){
        // Fallback for a constant that has no case below; at present each of the eleven constants
        // has one, so the empty string is never returned.
        String label = "";
        // Each case breaks after a single lookup, so exactly one resource is read per call.
        switch (this) {
            case ECARD:
                label = MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_ecard);
                break;
            case LETTER:
                label = MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_letter_from_bank);
                break;
            case BALANCE:
                label = MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_balance);
                break;
            case BALANCE_LESS_THAN:
                label = MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_balance_less_than);
                break;
            case BALANCE_GRT_THAN:
                label = MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_balance_greater_than);
                break;
            case DEPOSIT_GRT_THAN:
                label = MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_deposit_greater_than);
                break;
            // This constant takes its text from a notification_payment_type resource, while the
            // others use the notification_event_type set.
            case PAYMENT_GRT_THAN:
                label = MobilebankApplication.getMobilbankApplication().getString(R.string.notification_payment_type_payment_greaterthan_label);
                break;
            case EXPRESS_PAYMENT:
                label = MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_express_payment);
                break;
            case INCOMPLETE_PAYMENT:
                label = MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_incomplete_payment);
                break;
            case EXPRES_TRANSFER_STATUS:
                label = MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_express_transfer_status);
                break;
            case SECURE_MESSAGE:
                label = MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_secure_message);
                break;

        }

        return label;
    }


}
