/*
 * Builds the ordered lists of label and phone-number pairs (CallHolder) that the card-blocking
 * screens offer to call, with one builder per region-named variant. Each entry takes its label
 * from a string resource in the Context. Its number comes from the AppConfigurationModel, either
 * the bank's telephone from its bank configuration or getPhoneNets. The number is formatted
 * through the BankConfiguration singleton from MobilebankConfiguration. Variants differ only in
 * label resources and in NATIONAL or INTERNATIONAL format, and each non-empty list holds two
 * entries with the bank first.
 */
package dk.daldelia.android.wallet.blockcard;

import android.content.Context;
import android.content.res.Resources;

import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.wallet.R;
import dk.daldelia.android.wallet.model.CallHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless static helpers with package-private access: every call reads fresh resources and
 * configuration, so results follow the current locale and configuration.
 */
class CallHolderFactory {

    static List<CallHolder> createDKFOList(Context context,
                                           AppConfigurationModel appConfigurationModel) {
        // Standard labels for the DKFO list; numbers and formats are shared with createFroesList.
        return createDKFOList(context, appConfigurationModel, R.string.blockCard_call_bank_action, R.string.blockCard_call_nets_action);
    }

    static List<CallHolder> createFroesList(Context context,
                                            AppConfigurationModel appConfigurationModel) {
        // Same two numbers and INTERNATIONAL format as createDKFOList; only the two label
        // resources differ.
        return createDKFOList(context, appConfigurationModel, R.string.blockCard_call_bank_action_9740_android, R.string.blockCard_call_nets_action_9740_android);
    }

    /**
     * Result is always two entries in fixed order, index 0 the bank number and index 1 the
     * getPhoneNets number, both in INTERNATIONAL format.
     */
    private static List<CallHolder> createDKFOList(Context context,
                                                   AppConfigurationModel appConfigurationModel, int actionBank, int actionNets) {
        List<CallHolder> phoneNumbers = new ArrayList<>();
        CallHolder callHolderBank = createDKFOBankService(context, appConfigurationModel, actionBank);
        phoneNumbers.add(callHolderBank);

        CallHolder callHolderNets = createDKFOService(context, appConfigurationModel, actionNets);
        phoneNumbers.add(callHolderNets);
        return phoneNumbers;
    }

    static CallHolder createDKFOBankService(Context context,
                                            AppConfigurationModel appConfigurationModel) {
        // Single bank entry with the label resource rather than an action resource; the number is
        // formatted exactly as the first DKFO list entry.
        return createDKFOBankService(context, appConfigurationModel, R.string.blockCard_call_bank_label);
    }

    private static CallHolder createDKFOBankService(Context context,
                                                   AppConfigurationModel appConfigurationModel, int actionBank) {
        Resources resources = context.getResources();
        String callBank = resources.getString(actionBank);

        // The raw number comes from the model's own bank configuration, while the formatter is the
        // global one from getBankConfiguration; these are separate objects.
        String telephoneDefault = appConfigurationModel.getBankConfiguration().getTelephone();
        String telephoneFormatted = getBankConfiguration().formatTelephoneNumber("", telephoneDefault, PhoneNumberFormat.INTERNATIONAL);

        return new CallHolder(callBank, telephoneFormatted);
    }

    private static CallHolder createDKFOService(Context context,
                                               AppConfigurationModel appConfigurationModel, int actionNets) {
        Resources resources = context.getResources();
        String callNets = resources.getString(actionNets);

        // Second number source for every variant's list.
        String telephoneDefault = appConfigurationModel.getPhoneNets();
        String telephoneFormatted = getBankConfiguration().formatTelephoneNumber("", telephoneDefault, PhoneNumberFormat.INTERNATIONAL);

        return new CallHolder(callNets, telephoneFormatted);
    }

    /**
     * Mixed formats: the bank number is NATIONAL, while the getPhoneNets number stays
     * INTERNATIONAL.
     */
    static List<CallHolder> createNOList(Context context,
                                         AppConfigurationModel appConfigurationModel) {
        List<CallHolder> phoneNumbers = new ArrayList<>();
        Resources resources = context.getResources();
        String callBank = resources.getString(R.string.blockCard_call_bank_label);
        String callNets = resources.getString(R.string.blockCard_call_nets_label);

        String telephoneDefaultNO = appConfigurationModel.getBankConfiguration().getTelephone();
        String callBankFormatted = getBankConfiguration().formatTelephoneNumber("", telephoneDefaultNO, PhoneNumberFormat.NATIONAL);

        CallHolder callHolderBank = new CallHolder(callBank, callBankFormatted);
        phoneNumbers.add(callHolderBank);

        // Despite its name, this holds the getPhoneNets number, not the bank's.
        String telefonenummerBankenDefault = appConfigurationModel.getPhoneNets();
        String netsTelephoneNumber = getBankConfiguration().formatTelephoneNumber("", telefonenummerBankenDefault, PhoneNumberFormat.INTERNATIONAL);
        CallHolder callHolderNets = new CallHolder(callNets, netsTelephoneNumber);
        phoneNumbers.add(callHolderNets);
        return phoneNumbers;
    }

    /**
     * Both numbers use NATIONAL format, and the second entry's label is the service-contact label
     * instead of a call label.
     */
    static List<CallHolder> createSEList(Context context,
                                         AppConfigurationModel appConfigurationModel) {
        List<CallHolder> phoneNumbers = new ArrayList<>();
        Resources resources = context.getResources();
        String callBank = resources.getString(R.string.blockCard_call_bank_label);
        String callNets = resources.getString(R.string.blockCard_serviceContactName_label);

        String telephoneDefaultSE = appConfigurationModel.getBankConfiguration().getTelephone();
        String callBankFormatted = getBankConfiguration().formatTelephoneNumber("", telephoneDefaultSE, PhoneNumberFormat.NATIONAL);
        CallHolder callHolderBank = new CallHolder(callBank, callBankFormatted);
        phoneNumbers.add(callHolderBank);

        String phoneNumberNets = appConfigurationModel.getPhoneNets();
        String netsTelephoneNumber = getBankConfiguration().formatTelephoneNumber("", phoneNumberNets, PhoneNumberFormat.NATIONAL);
        CallHolder callHolderNets = new CallHolder(callNets, netsTelephoneNumber);
        phoneNumbers.add(callHolderNets);
        return phoneNumbers;
    }

    @Deprecated
    static List<CallHolder> createEikaList(Context context,
                                           AppConfigurationModel appConfigurationModel) {
        // Returns a new empty list on each call, so callers get no entries to show.
        return new ArrayList<>();
    }

    /**
     * Every formatting call above goes through this singleton rather than through the passed-in
     * model.
     */
    private static BankConfiguration getBankConfiguration() {
        return MobilebankConfiguration.getInstance();
    }
}
