/*
 * Sends the payment and transfer REST calls through AbstractService and keeps the two creditor
 * lists in static caches. Each public method wraps a package-private or private synchronous
 * variant in an AbstractAsync bound to the caller's listener and starts it with execute(). The
 * caches are cleared by listeners that the static initializer registers for agreement changes,
 * logout, successful OTP and some transfer events, and directly after a creditor is deleted.
 * Creating a transfer or a payment notifies every OnTransferCreatedListener through
 * GenericListener, and this is how the initializer's own listener learns of account transfers.
 */
package dk.daldelia.android.sharedpayment;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.model.PaymentResourceType;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.configuration.AccountIdFormatterHelper;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.OnTransferCreatedListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.TransferType;
import dk.daldelia.android.sharedpayment.model.ClearingChoice;
import dk.daldelia.android.accounttransaction.model.FuturePaymentClearingChoiceModel;
import dk.daldelia.android.sharedpayment.model.CreditorListPaymentCard;
import dk.daldelia.android.sharedpayment.model.CreditorListTransfer;
import dk.daldelia.android.currency.model.Currency;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;

public class TransferService {

    /**
     * Prefix for the payment endpoints; createPayment, createTransfer and clearingChoices are
     * appended to it.
     */
    private static final String PATH = "payment/";

    /**
     * Version numbers passed as the second argument of the AbstractService calls; the two create
     * calls pass the literal 3 instead.
     */
    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;
    /**
     * Base path for the creditor endpoints; the four constants below extend it, and
     * deleteCreditorPayment builds the same prefix inline.
     */
    private static final String MISCELLANEOUS_CREDITORS = "miscellaneous/creditor/";
    private static final String MISCELLANEOUS_CREDITORS_PAYMENTCARD =
            MISCELLANEOUS_CREDITORS + "payment/list";
    private static final String MISCELLANEOUS_CREDITORS_PAYMENT_NAMES =
            MISCELLANEOUS_CREDITORS + "payment/names";
    private static final String MISCELLANEOUS_CREDITORS_TRANSFER =
            MISCELLANEOUS_CREDITORS + "transfer/list";
    private static final String MISCELLANEOUS_CREDITORS_TRANSFER_NAMES =
            MISCELLANEOUS_CREDITORS + "transfer/names";

    /**
     * Null means not loaded; once fetched, an array is returned as is by later calls until
     * resetCreditorCache sets both fields back to null.
     */
    static CreditorListTransfer[] creditorTransferCache = null;
    static CreditorListPaymentCard[] creditorPaymentCardCache = null;

    static {
        // The static initializer runs once, when the class is initialized, so none of the cache
        // resets below are registered before TransferService is first used.
        GenericListener.registerListener(new OnAgreementChangedListener() {
            @Override
            public void agreementChanged() {
                resetCreditorCache();
            }
        }, OnAgreementChangedListener.class);
        GenericListener.registerListener(new OnLogoutListener() {
            @Override
            public void loggedOut(SessionHandler sessionHandler) {
                resetCreditorCache();
            }
        }, OnLogoutListener.class);
        OTPService.registerSuccessfulOTPListener(new OTPService.OnSuccessfulOTPListener() {
            @Override
            public void successfulOTP(OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
                resetCreditorCache();
            }
        });
        // Only KTO account transfers and outtray giros clear the caches. doTransfer announces KTO
        // and so clears them, while doGiro announces TransferType.sign, which this listener
        // ignores.
        registerOnTransferCreatedListener(new OnTransferCreatedListener() {
            @Override
            public void transferCreated(TransferType transferType) {
                if (transferType == TransferType.KTO) {
                    resetCreditorCache();
                }
            }

            @Override
            public void giroCreated(TransferType transferType) {
                if (transferType == TransferType.outtray) {
                    resetCreditorCache();
                }
            }
        });
    }

    /**
     * GenericListener keeps listeners under OnTransferCreatedListener.class, and they receive the
     * notifications sent from doGiro and doTransfer.
     */
    public static void registerOnTransferCreatedListener(OnTransferCreatedListener listener) {
        GenericListener.registerListener(listener, OnTransferCreatedListener.class);
    }

    public static void unregisterOnTransferCreatedListener(OnTransferCreatedListener listener) {
        GenericListener.unregisterListener(listener, OnTransferCreatedListener.class);
    }

    /**
     * Starts doGiro for the given card payment; the listener receives the StatusMessage that the
     * post returns.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> createPayment(IResponseListener<StatusMessage> listener, final Payment<PaymentResourceCreditorPaymentCard> payment) {
        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return doGiro(payment);
            }
        }.execute();
    }

    /**
     * Changes the payment in place before posting it, then notifies listeners with
     * TransferType.sign once the post returns; if the post throws, no notification is sent.
     */
    protected static StatusMessage doGiro(Payment<PaymentResourceCreditorPaymentCard> payment) throws Exception {

        // Juster på kundens KID værdi
        if (payment.getCreditorResource().getCreditorType() == CreditorType.KID) {
            // Konverter til rene tal (uden delimiter og tekst) og sæt i kroppen
            String kid = AccountIdFormatterHelper.removeNoneDigits(payment.getCreditorResource().getId());
            // Writes the stripped id back into the caller's creditor resource, so the object keeps
            // the changed form after the call.
            payment.getCreditorResource().setId(kid);
        }

        // Posts the payment as JSON to payment/createPayment with version 3 and maps the reply to
        // StatusMessage.
        StatusMessage msg = AbstractService.restApiPostJson(PATH + "createPayment", 3, payment, StatusMessage.class, true);

        GenericListener.notify(new GenericListener.Visitor<OnTransferCreatedListener>() {
            @Override
            public void visit(OnTransferCreatedListener listener) {
                listener.giroCreated(TransferType.sign);
            }
        },OnTransferCreatedListener.class);
        
        return msg;
    }

    /**
     * Henter kreditornavne til betalinger
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, String[]> getCreditorNamesForPayments(AbstractResponseListener<String[]> listener) {
        return new AbstractAsync<Void, String[]>(listener) {
            @Override
            protected String[] doInBackgroundImp(Void... params) throws Exception {
                return getCreditorNamesForPayments();
            }
        }.execute();
    }

    /**
     * A GET with no parameters and the form-encoded media type; unlike the creditor lists, the
     * result is not cached.
     */
    static String[] getCreditorNamesForPayments() throws Exception {
        return AbstractService.restApiGet(MISCELLANEOUS_CREDITORS_PAYMENT_NAMES, VERSION_1, null, String[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * Henter kreditornavne til kontooverførsler
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, String[]> getCreditorNamesForTransfers(AbstractResponseListener<String[]> listener) {
        return new AbstractAsync<Void, String[]>(listener) {
            @Override
            protected String[] doInBackgroundImp(Void... params) throws Exception {
                return getCreditorNamesForTransfers();
            }
        }.execute();
    }

    static String[] getCreditorNamesForTransfers() throws Exception {
        return AbstractService.restApiGet(MISCELLANEOUS_CREDITORS_TRANSFER_NAMES, VERSION_1, null, String[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> deleteCreditorPayment(IResponseListener<StatusMessage> listener, final CreditorPayment<?> creditorPayment) {
        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return deleteCreditorPayment(creditorPayment);
            }
        }.execute();
    }

    /**
     * Deletes a saved creditor payment, taking the path segment from the resource type, then
     * clears both caches; the value handed back is null, not the StatusMessage from the delete
     * call.
     */
    private static StatusMessage deleteCreditorPayment(CreditorPayment<?> creditorPayment) throws Exception {

        String creditorType = "transfers";
        // PAYMENT_CARD maps to "payments", and every other resource type stays "transfers". A null
        // type throws NullPointerException here, because equals is called on it.
        if (creditorPayment.getCreditorResource().getPaymentResourceType().equals(PaymentResourceType.PAYMENT_CARD))
            creditorType = "payments";

        // Example: creditor id 7, payment id 42 and a card resource give
        // miscellaneous/creditor/7/payments/42.
        String requestPath = String.format("miscellaneous/creditor/%s/%s/%s", creditorPayment.getCreditorId(), creditorType, creditorPayment.getCreditorPaymentId());
        AbstractService.restApiDelete(requestPath, VERSION_1, null, StatusMessage.class, MediaType.APPLICATION_FORM_URLENCODED);

        // Reached only if the delete call returns normally, so a thrown exception leaves the
        // caches as they were.
        resetCreditorCache();

        return null;
    }

    /**
     * Udfører en kontooverførsel
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> doTransfer(IResponseListener<StatusMessage> listener, final Payment<PaymentResourceCreditorAccount> payment) {
        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return doTransfer(payment);
            }
        }.execute();
    }

    /**
     * Formats the creditor id for the API and looks it up with AccountService.getAccountById; the
     * branch part is padded only when that lookup returns null.
     */
    static StatusMessage doTransfer(Payment<PaymentResourceCreditorAccount> payment) throws Exception {

        if (AccountService.getAccountById(MobilebankConfiguration.getInstance().getAccountIdFormatter().formatAccountIdForApi(payment.getCreditorResource().getId())) == null) {
            // Konverter filialdelen af det indtastede kontonummer, hvis det ikke er et eksisterende konto nummer hos os
            String accountId = sanitizeAccountNumber(payment.getCreditorResource().getId());
            payment.getCreditorResource().setId(accountId);
        }

        // Same call pattern as doGiro but against createTransfer; afterwards listeners are told of
        // a KTO transfer, which also clears the creditor caches through the static initializer's
        // listener.
        StatusMessage statusMessage = AbstractService.restApiPostJson(PATH + "createTransfer", 3, payment, StatusMessage.class, true);

        GenericListener.notify(new GenericListener.Visitor<OnTransferCreatedListener>() {
            @Override
            public void visit(OnTransferCreatedListener listener) {
                listener.transferCreated(TransferType.KTO);
            }
        }, OnTransferCreatedListener.class);

        return statusMessage;
    }

    // Udfylder filialnummeret med foranstillede nuller til fire cifre
    private static String sanitizeAccountNumber(String accountNumber) {
        // Expects "branch.account". Without a dot, reading index 1 throws
        // ArrayIndexOutOfBoundsException, and any parts after a second dot are dropped.
        String[] accountNumberSplits = accountNumber.split("\\.");
        String filial = accountNumberSplits[0];
        String kontoNummer = accountNumberSplits[1];
        // Example: "12.3456789" gives filial "12", substring(2) of "0000" is "00", and the result
        // is "0012.3456789". A branch longer than four characters makes substring throw
        // StringIndexOutOfBoundsException.
        String korrigetFilial = "0000".substring(filial.length()) + filial;
        accountNumber = korrigetFilial + "." + kontoNummer;
        return accountNumber;
    }

    /**
     * Clears both lists together, so the next call to either list getter fetches from the server
     * again.
     */
    private static void resetCreditorCache() {
        creditorTransferCache = null;
        creditorPaymentCardCache = null;
    }

    /**
     * Henter modtager liste for kontooverførsler
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, CreditorListTransfer[]> getCreditorTransferList(IResponseListener<CreditorListTransfer[]> listener) {
        return new AbstractAsync<Void, CreditorListTransfer[]>(listener) {
            @Override
            protected CreditorListTransfer[] doInBackgroundImp(Void... params) throws Exception {
                return getCreditorListTransfer();
            }
        }.execute();
    }

    /**
     * Henter modtager liste for kontooverførsler
     * Cache-lagrer resultatet så længe det er i brug
     */

    static CreditorListTransfer[] getCreditorListTransfer() throws Exception {
        // If the server returns null, the cache stays null and the next call requests the list
        // again.
        if (creditorTransferCache != null)
            return creditorTransferCache;
        creditorTransferCache = AbstractService.restApiGet(MISCELLANEOUS_CREDITORS_TRANSFER, VERSION_2, null, CreditorListTransfer[].class, MediaType.APPLICATION_FORM_URLENCODED);
        return creditorTransferCache;
    }

    /**
     * Henter modtager liste for betalingskort
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, CreditorListPaymentCard[]> getCreditorPaymentCardList(IResponseListener<CreditorListPaymentCard[]> listener) {
        return new AbstractAsync<Void, CreditorListPaymentCard[]>(listener) {
            @Override
            protected CreditorListPaymentCard[] doInBackgroundImp(Void... params) throws Exception {
                return getCreditorListPaymentCard();
            }
        }.execute();
    }

    /**
     * Henter modtager liste for betalingskort
     * Cache-lagrer resultatet så længe det er i brug
     */
    static CreditorListPaymentCard[] getCreditorListPaymentCard() throws Exception {
        if (creditorPaymentCardCache != null)
            return creditorPaymentCardCache;
        // Same cache rule as the transfer list, here using version 2 of the payment-card list
        // endpoint.
        creditorPaymentCardCache = AbstractService.restApiGet(MISCELLANEOUS_CREDITORS_PAYMENTCARD, VERSION_2, null, CreditorListPaymentCard[].class, MediaType.APPLICATION_FORM_URLENCODED);
        return creditorPaymentCardCache;
    }

    /**
     * Henter valutaer til kontooverførsler
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, Currency[]> getCurrenciesForTransfer(AbstractResponseListener<Currency[]> listener) {
        return new AbstractAsync<Void, Currency[]>(listener) {
            @Override
            protected Currency[] doInBackgroundImp(Void... params) throws Exception {
                return getCurrenciesForTransfer();
            }
        }.execute();
    }

    static Currency[] getCurrenciesForTransfer() throws Exception {
        // Uncached GET of the currencies offered for transfers.
        return AbstractService.restApiGet("currency/currencies/transfer", VERSION_1, null, Currency[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }


    public static AbstractAsync.AsyncTaskWrapper<Void, ClearingChoice[]> getClearingChoice(IResponseListener<ClearingChoice[]> listener) {
        return new AbstractAsync<Void, ClearingChoice[]>(listener) {
            @Override
            protected ClearingChoice[] doInBackgroundImp(Void... params) throws Exception {
                return getClearingChoice();
            }
        }.execute();

    }

    /**
     * Builds the clearing options from two server flags. Standard always comes first, sameDay adds
     * Intraday and straks adds Express, in that order.
     */
    static ClearingChoice[] getClearingChoice() throws Exception {
        FuturePaymentClearingChoiceModel clearingChoices = AbstractService.restApiGet(PATH + "clearingChoices", VERSION_2, null, FuturePaymentClearingChoiceModel.class, MediaType.APPLICATION_FORM_URLENCODED);
        // Example: sameDay true and straks false skip this branch, and the next one returns
        // Standard and Intraday. A null response throws NullPointerException here.
        if (clearingChoices.isSameDay() && clearingChoices.isStraks()) {
            return new ClearingChoice[] { ClearingChoice.Standard, ClearingChoice.Intraday, ClearingChoice.Express };
        }
        if (clearingChoices.isSameDay()) {
            return new ClearingChoice[] { ClearingChoice.Standard, ClearingChoice.Intraday };
        }
        if (clearingChoices.isStraks()) {
            return new ClearingChoice[] { ClearingChoice.Standard, ClearingChoice.Express };
        }
        return new ClearingChoice[] { ClearingChoice.Standard };
    }
}
