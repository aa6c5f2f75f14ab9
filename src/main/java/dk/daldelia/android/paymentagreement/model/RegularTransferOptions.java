package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

/**
 * What a regular transfer may be set up with: the frequencies offered and the banking days
 * (yyyy-MM-dd, in order) a payment date may fall on.
 */
public class RegularTransferOptions implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private ArrayList<FrequencyModelList> frequencyModelList;
    private BankingDaysModel bankingDaysModel;

    public ArrayList<FrequencyModelList> getFrequencyModelList() {
        return frequencyModelList;
    }

    public BankingDaysModel getBankingDaysModel() {
        return bankingDaysModel;
    }

    /**
     * The banking days a payment may be made on.
     */
    public static class BankingDaysModel implements RestApiModel {
        private static final long serialVersionUID = 1L;

        private ArrayList<String> bankingDays;

        public ArrayList<String> getBankingDays() {
            return bankingDays;
        }
    }
}
