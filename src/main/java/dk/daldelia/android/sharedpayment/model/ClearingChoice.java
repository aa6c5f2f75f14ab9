package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.sharedpayment.R;

/**
 * The clearing of a transfer, each with its title and info text.
 */
public enum ClearingChoice {

    /**
     * No choice made; 0 is not a resource id, so its ids must not be resolved.
     */
    Unknown(0, 0),
    Standard(R.string.transfer_dayclearing_standard_title, R.string.transfer_dayclearing_standardInfo_label),
    Intraday(R.string.transfer_dayclearing_day_title, R.string.transfer_dayclearing_dayInfo_label),
    Express(R.string.transfer_straksclearing_title, R.string.transfer_straksclearing_info_label);

    private final int titleId;
    private final int infoId;

    ClearingChoice(int titleId, int infoId) {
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
