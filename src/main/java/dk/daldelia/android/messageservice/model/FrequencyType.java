/*
 * Enumerates the notification frequencies, each carrying a display label read from the app's
 * string resources; toString returns that label, so lists and adapters show the text directly.
 */
package dk.daldelia.android.messageservice.model;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.messageservice.R;

/**
 * Type of notification frequency
 * 
 */
public enum FrequencyType {

    /**
     * Labels are resolved once, when the enum class is first initialised, through the application
     * singleton, so they keep the locale in effect at that moment even if the configuration
     * changes later.
     */
    EVERY_MONDAY(MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_monday_label)),
    EVERY_TUESDAY(MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_tuesday_label)),
    EVERY_WEDNESDAY(MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_wednesday_label)),
    EVERY_THURSDAY(MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_thursday_label)),
    EVERY_FRIDAY(MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_friday_label)),
    EVERY_SATURDAY(MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_saturday_label)),
    EVERY_SUNDAY(MobilebankApplication.getMobilbankApplication().getString(R.string.app_weekday_sunday_label)),
    EVERY_FIRST_OF_MONTH(MobilebankApplication.getMobilbankApplication().getString(R.string.notification_frequency_beginningofmonth_label)),
    EVERY_END_OF_MONTH(MobilebankApplication.getMobilbankApplication().getString(R.string.notification_frequency_endofmonth_label)),
    MONTHLY(MobilebankApplication.getMobilbankApplication().getString(R.string.notification_frequency_monthly_label));

    private final String day;

    FrequencyType(String day) {
        this.day = day;
    }

    public String getDay() {
        return day;
    }

    /**
     * Because this returns the label, use name() wherever the constant's identifier is needed:
     * EVERY_MONDAY.name() gives "EVERY_MONDAY" while toString() gives the Monday label.
     */
    @Override
    public String toString() {
        return this.day;
    }
}
