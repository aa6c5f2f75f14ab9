/*
 * Runs the e-card and e-invoice requests against the backend. Most public methods wrap a
 * package-level blocking call in an AbstractAsync task, whose doInBackgroundImp sends the request
 * and hands the result or exception to the given listener. Three static fields hold state across
 * calls: the e-card list, the e-invoice list and the number of the e-card whose details came back
 * last. The static initializer clears them on agreement change or logout. payEPayment,
 * outboxEPayment, deleteEPayment and deleteEFaktura clear them too, and every state-changing call
 * notifies registered OnEPaymentChanged listeners.
 */
package dk.daldelia.android.payment.epayment.service;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.GenericListener.Visitor;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnEPaymentChanged;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.epayment.model.EFakturaUrl;
import dk.daldelia.android.payment.epayment.model.EPayment;
import dk.daldelia.android.responses.EPaymentInvoiceLinkResponse;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public final class EPaymentService {

    /**
     * API version numbers handed to AbstractService. The e-card pay and e-invoice list requests
     * use version 2; the other requests here use version 1.
     */
    public static final int VERSION_1 = 1;

    public static final int VERSION_2 = 2;

    /**
     * Returned by getEFakturaList in place of a request while non-null; reset sets it back to
     * null.
     */
    private static EFakturaModel[] efakturaResponse;

    /**
     * Filled by the asynchronous getEPayments on the first call and returned on later calls, so
     * those calls skip the request until reset clears it.
     */
    private static EPayment[] epaymentResponse;
    
    /**
     * Set from each non-null details response. Delete and pay compare against it to skip fetching
     * details again for the card just shown.
     */
    private static String lastestEcardNumber;
    
    static {
        // Runs when the class is first loaded, so lists cached for one agreement or session are
        // dropped once the agreement changes or the user logs out.
        GenericListener.registerListener(new OnAgreementChangedListener() {
            
            @Override
            public void agreementChanged() {
                EPaymentService.reset();
            }

        }, OnAgreementChangedListener.class);
        GenericListener.registerListener(new OnLogoutListener() {
            
            @Override
            public void loggedOut(SessionHandler sessionHandler) {
                EPaymentService.reset();
            }
        }, OnLogoutListener.class);
    }

    public static void registerOnEPaymentChanged(OnEPaymentChanged listener) {
        GenericListener.registerListener(listener, OnEPaymentChanged.class);
    }
    
    public static void unregisterOnEPaymentChanged(OnEPaymentChanged listener) {
        GenericListener.unregisterListener(listener, OnEPaymentChanged.class);
    }

    /**
     * Clears all three cached values together, so the next list call goes back to the server and
     * the next delete or pay fetches details again.
     */
    static void reset() {
        EPaymentService.efakturaResponse = null;
        EPaymentService.epaymentResponse = null;
        EPaymentService.lastestEcardNumber = null;
    }

    static EPayment[] getEPayments() throws Exception {
        // A GET with no variables, asking for the unpaid e-card list as an array.
        return AbstractService.restApiGet("ecard/unpaid/list", VERSION_1, null, EPayment[].class,
                MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * The parameter is typed Object, and callers here pass the e-card number string as the JSON
     * body. A null response leaves lastestEcardNumber unchanged.
     */
    static EPayment getEPaymentDetails(Object eCardCommand) throws Exception {
        EPayment payment = AbstractService.restApiPostJson("ecard/unpaid/details", VERSION_1, eCardCommand,
                EPayment.class, false);
        if (payment != null) {
            lastestEcardNumber = payment.geteCardNumber();
        }
        return payment;
    }

    public static void getEPayments(IResponseListener<EPayment[]> responseHandler,
            boolean serial) {
        AbstractAsync<Void, EPayment[]> responseTask = new AbstractAsync<Void, EPayment[]>(
                responseHandler) {

            @Override
            protected EPayment[] doInBackgroundImp(Void... params) throws Exception {
                // On a miss, the assignment inside the expression stores the fetched array in the
                // cache. The task result and the cache then refer to the same array.
                return epaymentResponse != null
                        ? epaymentResponse
                        : (epaymentResponse =  EPaymentService.getEPayments());
            }

        };
        if (serial) {
            responseTask.execute();
        } else {
            responseTask.execute(SerialExecutor.getInstance());
        }
    }

    /**
     * Bypasses the list cache. Every call sends a request and updates lastestEcardNumber from a
     * non-null result.
     */
    public static AsyncTaskWrapper<Void, EPaymentViewModel> getEPaymentDetails(
            final String ecardNumber, IResponseListener<EPaymentViewModel> responseHandler) {
        AbstractAsync<Void, EPaymentViewModel> responseTask = new AbstractAsync<Void, EPaymentViewModel>(
                responseHandler) {

            @Override
            protected EPayment doInBackgroundImp(Void... params) throws Exception {
                return EPaymentService.getEPaymentDetails(ecardNumber);
            }

        };
        return responseTask.execute();
    }

    public static void deleteEPayment(final String ecardNumber,
            IResponseListener<StatusMessage> responseHandler) {
        AbstractAsync<Void, StatusMessage> deleteTask = new AbstractAsync<Void, StatusMessage>(
                responseHandler) {

            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return EPaymentService.deleteEPayment(ecardNumber);
            }
        };
        deleteTask.execute();
    }

    static StatusMessage deleteEPayment(final String ecardNumber) throws Exception {
        // Fetch the details first unless they belong to the most recently fetched e-card.
        if(!ecardNumber.equals(lastestEcardNumber)){
            getEPaymentDetails(ecardNumber);
        }
        // The body is the bare e-card number. reset and the notification come after the request,
        // so a thrown error leaves the cache untouched and no listener is told.
        StatusMessage result = AbstractService.restApiPostJson("ecard/unpaid/delete", VERSION_1, ecardNumber,
                StatusMessage.class, false);
        reset();
        GenericListener.notify(new Visitor<OnEPaymentChanged>() {
            
            @Override
            public void visit(OnEPaymentChanged listener) {
                listener.onEPaymentDeleted();
            }    
        }, OnEPaymentChanged.class);
        return result;
    }

    public static AsyncTaskWrapper<Void, StatusMessage> payEPayment(final EPayment details,
            IResponseListener<StatusMessage> responseHandler) {
        AbstractAsync<Void, StatusMessage> payTask = new AbstractAsync<Void, StatusMessage>(
                responseHandler) {

            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                // Fetch the details first unless they belong to the most recently fetched e-card.
                if(!details.getEcardNumber().equals(lastestEcardNumber)){
                    getEPaymentDetails(details.getEcardNumber());
                }
                return EPaymentService.payEPayment(details);
            }
        };
        return payTask.execute();
    }

    static StatusMessage payEPayment(EPayment details) throws Exception {
        // Here reset runs before the request, so the cache is cleared even when the request
        // throws. Listeners hear onEPaymentPayed only when it returns.
        reset();
        // The whole EPayment is posted as the body, to version 2 of the pay endpoint.
        StatusMessage result = AbstractService.restApiPostJson("ecard/unpaid/pay", VERSION_2, details,
                StatusMessage.class, false);
        GenericListener.notify(new Visitor<OnEPaymentChanged>() {
            
            @Override
            public void visit(OnEPaymentChanged listener) {
                listener.onEPaymentPayed();
            }
            
        }, OnEPaymentChanged.class);
        return result;
    }

    public static void outboxEPayment(final EPayment details,
            IResponseListener<Void> responseHandler) {
        AbstractAsync<Void, Void> outboxTask = new AbstractAsync<Void, Void>(responseHandler) {

            @Override
            protected Void doInBackgroundImp(Void... params) throws Exception {
                return EPaymentService.outboxEPayment(details);
            }
        };
        outboxTask.execute();
    }

    /**
     * Clears the cache first, like pay, then posts the whole EPayment to the outbox endpoint.
     */
    static Void outboxEPayment(EPayment details) throws Exception {
        reset();
        // The Void result carries no data, so success shows only as the absence of an exception.
        Void result = AbstractService.restApiPostJson("outbox/createecardpayment", VERSION_1, details, Void.class,
                false);
        GenericListener.notify(new Visitor<OnEPaymentChanged>() {

            @Override
            public void visit(OnEPaymentChanged listener) {
                listener.onEPaymentOutboxed();
            }
            
        }, OnEPaymentChanged.class);
        return result;
    }

   public static AsyncTaskWrapper<Void, EFakturaModel[]> getEFakturaList(IResponseListener<EFakturaModel[]> responseHandler) {
       AbstractAsync<Void, EFakturaModel[]> responseTask = new AbstractAsync<Void, EFakturaModel[]>(
               responseHandler) {

           @Override
           protected EFakturaModel[] doInBackgroundImp(Void... params) throws Exception {
               return getEFakturaList();
           }
       };
       return responseTask.execute();
   }

    /**
     * Reads the static field once into a local, so a concurrent reset cannot turn it null between
     * the check and the return. When it is null, version 2 of the list is requested.
     */
    static EFakturaModel[] getEFakturaList() throws Exception{
        EFakturaModel[] result = efakturaResponse;
        if(result != null) {
            return result;
        }
        return AbstractService.restApiGet("efaktura/list", VERSION_2, null, EFakturaModel[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AsyncTaskWrapper<Void, StatusMessage> deleteEFaktura(
            IResponseListener<StatusMessage> responseHandler, final EFakturaModel eFakturaModel) {
        AbstractAsync<Void, StatusMessage> deleteTask = new AbstractAsync<Void, StatusMessage>(
                responseHandler) {

            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return deleteEFaktura(eFakturaModel);
            }
        };
        return deleteTask.execute();
    }

    static StatusMessage deleteEFaktura(EFakturaModel details) throws Exception {
        // reset and onEPaymentDeleted follow the request, so a failing request leaves the cached
        // lists and listeners alone.
        StatusMessage result = AbstractService.restApiPostJson("efaktura/delete", VERSION_1, details, StatusMessage.class, true);
        reset();
        GenericListener.notify(new Visitor<OnEPaymentChanged>() {

            @Override
            public void visit(OnEPaymentChanged listener) {
                listener.onEPaymentDeleted();
            }

        }, OnEPaymentChanged.class);
        return result;
    }

    public static AsyncTaskWrapper<Void, EFakturaUrl> getEFakturaUrl(
            IResponseListener<EFakturaUrl> responseHandler, final EFakturaModel eFakturaModel) {
        AbstractAsync<Void, EFakturaUrl> responseTask = new AbstractAsync<Void, EFakturaUrl>(
                responseHandler) {

            @Override
            protected EFakturaUrl doInBackgroundImp(Void... params) throws Exception {
                return getEFakturaUrl(eFakturaModel);
            }
        };
        return responseTask.execute();
    }

    static EFakturaUrl getEFakturaUrl(EFakturaModel details) throws Exception {
        // Read-only: posts the model and returns the result, with no reset and no notification.
        return AbstractService.restApiPostJson("efaktura/details", VERSION_1, details, EFakturaUrl.class, true);
    }

    public static AsyncTaskWrapper<Void, StatusMessage> payEFaktura(
            IResponseListener<StatusMessage> responseHandler, final EFakturaModel eFakturaModel) {
        AbstractAsync<Void, StatusMessage> payTask = new AbstractAsync<Void, StatusMessage>(
                responseHandler) {

            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return payEFaktura(eFakturaModel);
            }
        };
        return payTask.execute();
    }

    static StatusMessage payEFaktura(EFakturaModel details) throws Exception {
        // Listeners hear onEPaymentPayed after the request returns; a thrown error skips the
        // notification.
        StatusMessage result = AbstractService.restApiPostJson("efaktura/pay", VERSION_1, details, StatusMessage.class, true);
        GenericListener.notify(new Visitor<OnEPaymentChanged>() {

            @Override
            public void visit(OnEPaymentChanged listener) {
                listener.onEPaymentPayed();
            }

        }, OnEPaymentChanged.class);
        return result;
    }

    public static AsyncTaskWrapper<Void, EPaymentInvoiceLinkResponse> getInvoiceDetails(final String ecid,
            AbstractResponseListener<EPaymentInvoiceLinkResponse> responseHandler) {
        // Uses AbstractService.get with an unversioned path and form-encoded variables rather than
        // the versioned REST helpers. execute() is chained straight onto the anonymous task and
        // its wrapper is returned.
        AsyncTaskWrapper<Void, EPaymentInvoiceLinkResponse> wrapper = new AbstractAsync<Void, EPaymentInvoiceLinkResponse>(responseHandler) {

            @Override
            protected EPaymentInvoiceLinkResponse doInBackgroundImp(Void... params) throws Exception {
                final String path = "epaymentlink.json";
                MultiValueMap<String, String> vars = new LinkedMultiValueMap<String, String>();
                // The map starts empty, so it holds exactly one invoice_id value, the ecid passed
                // in.
                vars.add("invoice_id", ecid);
                return AbstractService.get(path, vars, EPaymentInvoiceLinkResponse.class, MediaType.APPLICATION_FORM_URLENCODED);
            }
        }.execute();
        return wrapper;
    }
}
