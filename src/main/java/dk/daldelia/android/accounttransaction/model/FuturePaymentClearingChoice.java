/*
 * Clearing choices, each tied to a title string and an info string resource.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.accounttransaction.R;

/**
 * Enum used to represent the available clearing choices.
 */
public enum FuturePaymentClearingChoice {

    Express(R.string.transfer_straksclearing_title, R.string.transfer_straksclearing_info_label),
    Intraday(R.string.transfer_dayclearing_day_title, R.string.transfer_dayclearing_dayInfo_label),
    Standard(R.string.transfer_dayclearing_standard_title, R.string.transfer_dayclearing_standardInfo_label),
    /**
     * Both ids are 0, which is never a valid Android resource id, so Unknown has no text to show.
     */
    Unknown(0,0);

    private final int titleId;
    private final int infoId;

    FuturePaymentClearingChoice(int titleId, int infoId) {
        this.titleId = titleId;
        this.infoId = infoId;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getInfoId() {
        return infoId;
    }
}
