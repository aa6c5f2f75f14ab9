/*
 * Wraps the server's outbox endpoints: reading unsigned transfers and card payments, creating and
 * updating them, paying or deleting a batch, and reading receipts. Most public methods start an
 * AbstractAsync task around a package-private synchronous method or an inline request, and return
 * the wrapper from execute(). The synchronous methods make the call through AbstractService. The
 * outbox list is cached in static state, and the static initializer hooks listeners that drop that
 * cache. Methods that change the outbox notify listeners after a successful request. Those
 * notifications reach the hooks and force the next list load to fetch again.
 */
package dk.daldelia.android.sharedpayment;

import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.configuration.AccountIdFormatterHelper;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.integration.OnAccountsChanged;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnEPaymentChanged;
import dk.daldelia.android.integration.OnOutboxChanged;
import dk.daldelia.android.integration.OnTransferCreatedListener;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.TransferType;
import dk.daldelia.android.responses.EPaymentInvoiceLinkResponse;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentDetailsTransfer;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxReceipt;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxReceiptPaymentDetails;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxReceiptPayments;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class OutboxService {
    /**
     * Key for the executor that getOutbox runs on: list loads use the instance SerialExecutor
     * returns for this name, instead of the plain execute() used elsewhere here.
     */
    private static final String OUTBOX_EXECUTOR = "OUTBOX_EXECUTOR";

    /**
     * Prefix of every endpoint here except the deprecated epaymentlink.json call.
     */
    private static final String PATH = "outbox/";
    /**
     * Last outbox list stored by loadOutbox; null means it has not been loaded yet or was dropped
     * by reset. It is volatile, so a reset on one thread is seen by a load on another.
     */
    private static volatile OutboxPaymentListItem[] mCache;
    /**
     * Bumped on every reset, so a load that started before the reset does not store its result.
     */
    private static volatile int mGeneration;

    static {
        // Runs once, when the class is initialised. Each hook here only calls reset, so the cached
        // list is dropped when an agreement changes, the outbox changes or is deleted, an OTP
        // succeeds, an outtray transfer or giro is created, or an e-payment is outboxed.
        GenericListener.registerListener(new OnAgreementChangedListener() {
            @Override
            public void agreementChanged() {
                OutboxService.reset();
            }
        }, OnAgreementChangedListener.class);

        // Goes through the public registration, so the OnOutboxChanged events sent by
        // updateExistingTransfer, updateExistingPayment, payPayments and delete come back here and
        // clear the cache.
        registerOnOutboxChanged(new OnOutboxChanged() {
            @Override
            public void outboxDeleted() {
                OutboxService.reset();
            }

            @Override
            public void outboxChanged() {
                OutboxService.reset();
            }
        });

        OTPService.registerSuccessfulOTPListener(new OTPService.OnSuccessfulOTPListener() {
            @Override
            public void successfulOTP(OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
                OutboxService.reset();
            }
        });

        GenericListener.registerListener(new OnTransferCreatedListener() {
            @Override
            public void transferCreated(TransferType transferType) {
                // Any other transfer type leaves the cache in place.
                if (transferType == TransferType.outtray) {
                    OutboxService.reset();
                }
            }

            @Override
            public void giroCreated(TransferType type) {
                // createTransfer and createPayment both report giroCreated with outtray after
                // posting, and this branch is what resets the cache for the new entry.
                if (type == TransferType.outtray) {
                    OutboxService.reset();
                }
            }
        }, OnTransferCreatedListener.class);

        GenericListener.registerListener(new OnEPaymentChanged() {
            @Override
            public void onEPaymentOutboxed() {
                OutboxService.reset();
            }

            // Deleting or paying an e-payment leaves the cache as it is; only outboxing one resets
            // it.
            @Override
            public void onEPaymentDeleted() {

            }

            @Override
            public void onEPaymentPayed() {

            }
        }, OnEPaymentChanged.class);
    }

    /**
     * Adds a listener for outbox change and delete events; the class's own cache hook is
     * registered through this same method.
     */
    public static void registerOnOutboxChanged(OnOutboxChanged listener) {
        GenericListener.registerListener(listener, OnOutboxChanged.class);
    }

    public static void unregisterOnOutboxChanged(OnOutboxChanged listener) {
        GenericListener.unregisterListener(listener, OnOutboxChanged.class);
    }

    /**
     * Dropping the reference makes loadOutbox refetch; bumping the generation keeps a load already
     * in flight from storing its older result.
     */
    private static synchronized void reset() {
        mCache = null;
        // The increment runs under the class lock, the same lock loadOutbox takes before storing,
        // so a store and a reset cannot interleave.
        mGeneration++;
    }

    @Deprecated
    public static AbstractAsync.AsyncTaskWrapper<Void, EPaymentInvoiceLinkResponse> getEpaymentInvoice(final String invoiceId,
                                                                                                       final IResponseListener<EPaymentInvoiceLinkResponse> listener) {
        // Deprecated async form; the task runs the synchronous overload below.
        return new AbstractAsync<Void, EPaymentInvoiceLinkResponse>(listener) {
            @Override
            protected EPaymentInvoiceLinkResponse doInBackgroundImp(final Void... params) throws Exception {
                return getEpaymentInvoice(invoiceId);
            }
        }.execute();
    }

    @Deprecated
    static EPaymentInvoiceLinkResponse getEpaymentInvoice(final String invoiceId) throws Exception {
        final MultiValueMap<String, String> arguments = new LinkedMultiValueMap<String, String>();
        // The id is sent as form argument invoice_id to epaymentlink.json, which sits outside
        // PATH.
        arguments.add("invoice_id", invoiceId);
        return AbstractService.get("epaymentlink.json", arguments, EPaymentInvoiceLinkResponse.class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, OutboxDetailsPaymentCard> getUnsignedEpayment(final Object entityKey,
                                                                                                        final IResponseListener<OutboxDetailsPaymentCard> listener) {
        return new AbstractAsync<Void, OutboxDetailsPaymentCard>(listener) {
            @Override
            protected OutboxDetailsPaymentCard doInBackgroundImp(final Void... params) throws Exception {
                return OutboxService.getUnsignedEpayment(entityKey);
            }
        }.execute();
    }

    static OutboxDetailsPaymentCard getUnsignedEpayment(final Object entityKey) throws Exception {
        // Posts the entity key as the JSON body and maps the reply to card payment details. The
        // call only reads, so no listener is notified.
        return AbstractService.restApiPostJson(PATH + "paymentcarddetails", 1, entityKey, OutboxDetailsPaymentCard.class, false);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, OutboxPaymentDetailsTransfer> getUnsignedTransfer(final Object entityId,
                                                                                                         final IResponseListener<OutboxPaymentDetailsTransfer> listener) {

        return new AbstractAsync<Void, OutboxPaymentDetailsTransfer>(listener) {
            @Override
            protected OutboxPaymentDetailsTransfer doInBackgroundImp(final Void... params) throws Exception {
                return OutboxService.getUnsignedTransfer(entityId);
            }
        }.execute();
    }

    static OutboxPaymentDetailsTransfer getUnsignedTransfer(final Object entityId) throws Exception {
        // Same request as the card details call, but for a transfer, against transferdetails.
        return AbstractService.restApiPostJson(PATH + "transferdetails", 1, entityId, OutboxPaymentDetailsTransfer.class, false);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, Void> createTransfer(final Payment<PaymentResourceCreditorAccount> transfer,
                                                                            final IResponseListener<Void> listener) {
        //if account number with "." (19.0001234 becomes 0019.0001234)
        String sanitizedAccountNumber = sanitizeAccountNumber(transfer.getCreditorResource().getId());
        // The id is rewritten on the caller's thread before the task starts, so the request body
        // already holds the padded registration number.
        transfer.getCreditorResource().setId(sanitizedAccountNumber);

        return new AbstractAsync<Void, Void>(listener) {
            @Override
            protected Void doInBackgroundImp(final Void... params) throws Exception {
                // If the post throws, the task ends here and no listener hears of a new outtray
                // entry.
                Void result = AbstractService.restApiPostJson(PATH + "createtransfer", 2, transfer, Void.class, true);
                // giroCreated with outtray hits the static hook, which resets the cached list, so
                // the next getOutbox fetches the new entry.
                GenericListener.notify(new GenericListener.Visitor<OnTransferCreatedListener>() {
                    @Override
                    public void visit(OnTransferCreatedListener listener) {
                        listener.giroCreated(TransferType.outtray);
                    }
                }, OnTransferCreatedListener.class);
                return result;
            }
        }.execute();
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, Void> updateExistingTransfer(final OutboxPaymentDetailsTransfer transfer,
                                                                                    final IResponseListener<Void> listener) {
        // Same padding as in createTransfer, done before the task is started.
        String sanitizedAccountNumber = sanitizeAccountNumber(transfer.getCreditorResource().getId());
        transfer.getCreditorResource().setId(sanitizedAccountNumber);

        return new AbstractAsync<Void, Void>(listener) {
            @Override
            protected Void doInBackgroundImp(final Void... params) throws Exception {
                return OutboxService.updateExistingTransfer(transfer);
            }
        }.execute();
    }

    static Void updateExistingTransfer(final OutboxPaymentDetailsTransfer transfer) throws Exception {
        Void result = AbstractService.restApiPostJson(PATH + "updatetransfer", 2, transfer, Void.class, true);
        // Sent only after the post returns without throwing. It reaches the static hook, which
        // resets the cache, and every other registered OnOutboxChanged listener.
        GenericListener.notify(new GenericListener.Visitor<OnOutboxChanged>() {
            @Override
            public void visit(OnOutboxChanged listener) {
                listener.outboxChanged();
            }
        }, OnOutboxChanged.class);
        return result;
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, Void> updateExistingPayment(final OutboxDetailsPaymentCard payment,
                                                                                   final IResponseListener<Void> listener) {
        // Only KID creditor ids are reduced to digits with removeNoneDigits; other creditor types
        // are sent unchanged. No registration-number padding is done here, unlike for transfers.
        if (payment.getCreditorResource().getCreditorType() == CreditorType.KID) {
            String sanitizedKidNumber = AccountIdFormatterHelper.removeNoneDigits(payment.getCreditorResource().getId());
            payment.getCreditorResource().setId(sanitizedKidNumber);
        }
        return new AbstractAsync<Void, Void>(listener) {
            @Override
            protected Void doInBackgroundImp(final Void... params) throws Exception {
                return OutboxService.updateExistingPayment(payment);
            }
        }.execute();
    }

    static Void updateExistingPayment(final OutboxDetailsPaymentCard payment) throws Exception {
        Void result = AbstractService.restApiPostJson(PATH + "updatepayment", 2, payment, Void.class, true);
        GenericListener.notify(new GenericListener.Visitor<OnOutboxChanged>() {
            @Override
            public void visit(OnOutboxChanged listener) {
                listener.outboxChanged();
            }
        }, OnOutboxChanged.class);
        return result;
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, Void> createPayment(final Payment<PaymentResourceCreditorPaymentCard> payment,
                                                                           final IResponseListener<Void> listener) {

        // Same KID digit stripping as in updateExistingPayment.
        if (payment.getCreditorResource().getCreditorType() == CreditorType.KID) {
            String sanitizedKidNumber = AccountIdFormatterHelper.removeNoneDigits(payment.getCreditorResource().getId());
            payment.getCreditorResource().setId(sanitizedKidNumber);
        }

        return new AbstractAsync<Void, Void>(listener) {
            @Override
            protected Void doInBackgroundImp(final Void... params) throws Exception {
                Void result = AbstractService.restApiPostJson(PATH + "createpayment", 2, payment, Void.class, true);
                // Reported as giroCreated with outtray, as in createTransfer, so the cache is
                // reset after a card payment is created.
                GenericListener.notify(new GenericListener.Visitor<OnTransferCreatedListener>() {
                    @Override
                    public void visit(OnTransferCreatedListener listener) {
                        listener.giroCreated(TransferType.outtray);
                    }
                }, OnTransferCreatedListener.class);
                return result;
            }
        }.execute();
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, OutboxReceipt[]> getReceipts(final IResponseListener<OutboxReceipt[]> listener) {
        return new AbstractAsync<Void, OutboxReceipt[]>(listener) {
            @Override
            protected OutboxReceipt[] doInBackgroundImp(Void... params) throws Exception {
                return OutboxService.getReceipts();
            }
        }.execute();
    }

    static OutboxReceipt[] getReceipts() throws Exception {
        // Plain GET with no arguments; the reply is the whole receipt array.
        return AbstractService.restApiGet(PATH + "receipts", 1, null,
                OutboxReceipt[].class,
                MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, OutboxReceiptPayments> getReceiptPayments(final IResponseListener<OutboxReceiptPayments> listener, final String id) {
        return new AbstractAsync<Void, OutboxReceiptPayments>(listener) {
            @Override
            protected OutboxReceiptPayments doInBackgroundImp(final Void... params) throws Exception {
                return OutboxService.getReceiptPayments(id);
            }
        }.execute();
    }

    static OutboxReceiptPayments getReceiptPayments(final String id) throws Exception {
        // The receipt id is joined straight into the path, so "7" requests outbox/receipts/7.
        return AbstractService.restApiGet(PATH + "receipts/" + id, 1, null, OutboxReceiptPayments.class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, OutboxReceiptPaymentDetails> getReceiptPaymentDetails(final IResponseListener<OutboxReceiptPaymentDetails> listener, final String id, final Object entityKey) {
        return new AbstractAsync<Void, OutboxReceiptPaymentDetails>(listener) {
            @Override
            protected OutboxReceiptPaymentDetails doInBackgroundImp(final Void... params) throws Exception {
                return OutboxService.getReceiptPaymentDetails(id, entityKey);
            }
        }.execute();
    }

    static OutboxReceiptPaymentDetails getReceiptPaymentDetails(final String id, final Object entityKey) throws Exception {
        // Posts the entity key as JSON to the details path of one receipt, e.g.
        // outbox/receipts/7/details.
        return AbstractService.restApiPostJson(PATH + "receipts/" + id + "/details", 1, entityKey, OutboxReceiptPaymentDetails.class, false);
    }

    static OutboxPaymentListItem[] loadOutbox() throws Exception {
        // The volatile field is read once into a local, so a reset between the null check and the
        // return cannot turn the returned value into null.
        OutboxPaymentListItem[] cache = mCache;
        if (cache == null) {
            // The generation is taken before the request. Example: it reads 3, and a successful
            // OTP calls reset during the fetch and makes it 4. The check below then fails, so the
            // fresh list is returned but not stored, and the next load fetches again.
            final int generation = mGeneration;
            // A failing request throws out of this method and leaves the cache null.
            cache = AbstractService.restApiGet(PATH + "list", 1, null, OutboxPaymentListItem[].class,
                    MediaType.APPLICATION_FORM_URLENCODED);
            // Same lock as the synchronized reset, so no reset can run between the comparison and
            // the store.
            synchronized (OutboxService.class) {
                // Two loads that both find no cache each fetch. With no reset in between, both
                // stores pass and the later one stays.
                if (generation == mGeneration) {
                    mCache = cache;
                }
            }
        }
        return cache;
    }

    public static void getOutbox(final IResponseListener<OutboxPaymentListItem[]> listener) {
        // Unlike most async methods here, no wrapper is returned, and the task runs on the
        // executor named by OUTBOX_EXECUTOR.
        new AbstractAsync<Void, OutboxPaymentListItem[]>(listener) {
            @Override
            protected OutboxPaymentListItem[] doInBackgroundImp(final Void... params) throws Exception {
                return OutboxService.loadOutbox();
            }
        }.execute(SerialExecutor.getInstance(OUTBOX_EXECUTOR));
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> payPayments(final Object[] entityKeys,
                                                                                  final IResponseListener<StatusMessage> listener) {
        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(final Void... params) throws Exception {
                // Calls the synchronous overload below, which sends the whole key array in one
                // request.
                return payPayments(entityKeys);
            }
        }.execute();
    }

    static StatusMessage payPayments(final Object[] entityKeys) throws Exception {
        // Both notifications below are skipped when this post throws.
        StatusMessage result = AbstractService.restApiPostJson(PATH + "paypayments", 2, entityKeys, StatusMessage.class, true);
        // Paid payments leave the outbox, so the cached list and the overview count are dropped.
        GenericListener.notify(new GenericListener.Visitor<OnOutboxChanged>() {
            @Override
            public void visit(OnOutboxChanged listener) {
                listener.outboxChanged();
            }
        }, OnOutboxChanged.class);
        // The paid amounts are booked on the accounts, so their balances are fetched again.
        GenericListener.notify(new GenericListener.Visitor<OnAccountsChanged>() {
            @Override
            public void visit(OnAccountsChanged listener) {
                listener.onAccountsChanged();
            }
        }, OnAccountsChanged.class);
        return result;
    }

    public static void deletePayments(final Object[] entityKeys,
                                      final IResponseListener<Void> listener) {
        new AbstractAsync<Void, Void>(listener) {
            @Override
            protected Void doInBackgroundImp(final Void... params) throws Exception {
                // No wrapper is returned, so the caller cannot keep the task; the work is done by
                // delete.
                return delete(entityKeys);
            }
        }.execute();
    }

    static Void delete(final Object[] entityKeys) throws Exception {
        Void result = AbstractService.restApiPostJson(PATH + "delete", 1, entityKeys, Void.class, true);
        GenericListener.notify(new GenericListener.Visitor<OnOutboxChanged>() {
            @Override
            public void visit(OnOutboxChanged listener) {
                // Sends outboxDeleted rather than outboxChanged; the static hook resets the cache
                // for both.
                listener.outboxDeleted();
            }
        }, OnOutboxChanged.class);
        return result;
    }

    private static String sanitizeAccountNumber(String accountNumber) {
        // Expects a non-null id; ids without a dot are returned as they are.
        if (!accountNumber.contains(".")) {
            return accountNumber;
        }

        // The dot is escaped because split takes a regular expression, where a bare dot matches
        // any character.
        final String[] regNoAndAccountNoArray = accountNumber.split("\\.");
        final String regNo = regNoAndAccountNoArray[0];
        // Example: "3.12" gives regNo "3" of length 1, and "0000".substring(1) is "000", so the
        // result is "0003.12". A registration number of four or more digits gets no prefix.
        final String accountNo = regNoAndAccountNoArray[1];

        // pad the registration number with leading zeros to four digits
        return (regNo.length() < 4 ? "0000".substring(regNo.length()) : "") + regNo + "." + accountNo;
    }
}
