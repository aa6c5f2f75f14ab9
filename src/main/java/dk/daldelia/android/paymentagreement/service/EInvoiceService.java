/*
 * Runs the app's e-invoice agreement requests against the REST backend, plus one direct POST of a
 * ticket to an external sign-up link. Each public method other than postToSEEfaktura wraps the
 * matching package-private static method in an AbstractAsync, starts it with execute() and hands
 * results or failures to the given listener. Each static method makes one AbstractService call
 * built from a path, an API version, an optional body and the result class. The reject, delete,
 * update and master-create/update/delete calls run PaymentAgreementService.resetCache() before
 * sending their request. postToSEEfaktura uses a plain AsyncTask and HttpURLConnection instead,
 * and reports its outcome from onPostExecute.
 */
package dk.daldelia.android.paymentagreement.service;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.CustomException;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.CustomerData;
import dk.daldelia.android.paymentagreement.model.EfakturaSETicket;
import dk.daldelia.android.paymentagreement.model.Notification;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementDetails;
import dk.daldelia.android.paymentagreement.model.Provider;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoice;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoiceMaster;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.ErrorCode;
import dk.daldelia.android.task.IResponseListener;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class EInvoiceService {

    /**
     * Two minutes. Only the connection in postToSEEfaktura uses it, and it limits reads only
     * because no connect timeout is set.
     */
    private static final int READ_TIMEOUT_MILLIES = 120000;
    private static final String TAG = EInvoiceService.class.getSimpleName();

    /**
     * API versions passed to AbstractService. Reads and the path-based SE calls use 1, and every
     * request that changes an existing agreement or a master agreement uses 2.
     */
    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;

    /**
     * The task is already started when this returns, because the wrapper comes from execute(). The
     * fetched array or the error reaches responseListener through AbstractAsync.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreement[]> getEinvoiceAgreements(IResponseListener<PaymentAgreement[]> responseListener) {
        return new AbstractAsync<Void, PaymentAgreement[]>(responseListener) {

            @Override
            protected PaymentAgreement[] doInBackgroundImp(Void... params) throws Exception {
                return EInvoiceService.getEinvoiceAgreements();
            }
        }.execute();
    }

    /**
     * A GET with no parameters, sent as form-urlencoded. The response is mapped onto a
     * PaymentAgreement array.
     */
    static PaymentAgreement[] getEinvoiceAgreements() throws Exception {
        return AbstractService.restApiGet("payment/agreements/einvoices", VERSION_1, null, PaymentAgreement[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * Same flow as getEinvoiceAgreements, but it reads the "einvoices/se" path.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreement[]> getEinvoiceAgreementsSE(IResponseListener<PaymentAgreement[]> responseListener) {
        return new AbstractAsync<Void, PaymentAgreement[]>(responseListener) {

            @Override
            protected PaymentAgreement[] doInBackgroundImp(Void... params) throws Exception {
                return EInvoiceService.getEinvoiceAgreementsSE();
            }
        }.execute();
    }

    static PaymentAgreement[] getEinvoiceAgreementsSE() throws Exception {
        return AbstractService.restApiGet("payment/agreements/einvoices/se", VERSION_1, null, PaymentAgreement[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * Loads the providers whose ids createEinvoiceAgreementSE takes as providerId.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, Provider[]> getEinvoiceProvidersSE(IResponseListener<Provider[]> responseListener) {
        return new AbstractAsync<Void, Provider[]>(responseListener) {

            @Override
            protected Provider[] doInBackgroundImp(Void... params) throws Exception {
                return EInvoiceService.getEinvoiceProvidersSE();
            }
        }.execute();
    }

    static Provider[] getEinvoiceProvidersSE() throws Exception {
        return AbstractService.restApiGet("payment/agreements/einvoices/se/providers", VERSION_1, null, Provider[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * The AbstractTransactionResponseListener is handed to AbstractAsync in place of a plain
     * IResponseListener, so it receives the StatusMessage.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> signupEinvoiceSE(AbstractTransactionResponseListener afterParsingTransactionResponseListener) {
        return new AbstractAsync<Void, StatusMessage>(afterParsingTransactionResponseListener) {

            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return EInvoiceService.signupEinvoiceSE();
            }
        }.execute();
    }

    /**
     * A PUT with a null body. Unlike the other writes it does not reset the agreement cache first.
     */
    static StatusMessage signupEinvoiceSE() throws Exception {
        return AbstractService.restApiPutJson("payment/agreements/einvoices/se", VERSION_1, null, StatusMessage.class, false);
    }

    /**
     * providerId is captured as final so the background method can read it when the task runs.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, EfakturaSETicket> createEinvoiceAgreementSE(IResponseListener<EfakturaSETicket> responseListener, final String providerId) {
        return new AbstractAsync<Void, EfakturaSETicket>(responseListener) {

            @Override
            protected EfakturaSETicket doInBackgroundImp(Void... params) throws Exception {
                return EInvoiceService.createEinvoiceAgreementSE(providerId);
            }
        }.execute();
    }

    static EfakturaSETicket createEinvoiceAgreementSE(String providerId) throws Exception {
        // An empty map is sent as the body rather than null.
        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        // providerId goes into the path as is. For example, "42" gives
        // payment/agreements/einvoices/se/providers/42/agreements. The ticket returned is the type
        // postToSEEfaktura takes.
        return AbstractService.restApiPutJson("payment/agreements/einvoices/se/providers/" + providerId + "/agreements", VERSION_1, body, EfakturaSETicket.class, false);
    }


    public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreementDetails> getEinvoiceAgreementDetails(IResponseListener<PaymentAgreementDetails> responseListener, final Object entityKey) {
        return new AbstractAsync<Void, PaymentAgreementDetails>(responseListener) {

            @Override
            protected PaymentAgreementDetails doInBackgroundImp(Void... params) throws Exception {
                return EInvoiceService.getEinvoiceAgreementDetails(entityKey);
            }
        }.execute();
    }

    /**
     * A read done as a POST, with entityKey serialized as the JSON body, on version 1.
     */
    static PaymentAgreementDetails getEinvoiceAgreementDetails(Object entityKey) throws Exception {
        return AbstractService.restApiPostJson("payment/agreements/einvoices/details", VERSION_1, entityKey, PaymentAgreementDetails.class, false);
    }


    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> rejectEinvoiceAgreement(IResponseListener<StatusMessage> responseListener, final Object entityKey) {
        return new AbstractAsync<Void, StatusMessage>(responseListener) {

            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return EInvoiceService.rejectEinvoiceAgreement(entityKey);
            }
        }.execute();
    }

    static StatusMessage rejectEinvoiceAgreement(Object entityKey) throws Exception {
        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        // The server is told what to do by the form field action=REJECT, while entityKey
        // identifies the agreement.
        body.add("action", "REJECT");
        // The cache is cleared before the request, so it is cleared even when the reject call then
        // throws.
        PaymentAgreementService.resetCache();
        // This overload of restApiPutJson takes both the key object and the form body.
        return AbstractService.restApiPutJson("payment/agreements/einvoices", VERSION_2, entityKey, body, StatusMessage.class, false);
    }


    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> deleteEinvoiceAgreement(IResponseListener<StatusMessage> responseListener, final Object entityKey) {
        return new AbstractAsync<Void, StatusMessage>(responseListener) {

            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return EInvoiceService.deleteEinvoiceAgreement(entityKey);
            }
        }.execute();
    }

    /**
     * Deletion is a POST to the ".../delete" path with entityKey as the body, on version 2, and
     * not an HTTP DELETE.
     */
    static StatusMessage deleteEinvoiceAgreement(Object entityKey) throws Exception {
        PaymentAgreementService.resetCache();
        return AbstractService.restApiPostJson("payment/agreements/einvoices/delete", VERSION_2, entityKey, StatusMessage.class, false);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> updateEinvoiceAgreement(IResponseListener<StatusMessage> responseListener, final ValueObjectEinvoice valueObjectEinvoice) {
        return new AbstractAsync<Void, StatusMessage>(responseListener) {

            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return EInvoiceService.updateEinvoiceAgreement(valueObjectEinvoice);
            }
        }.execute();
    }

    static StatusMessage updateEinvoiceAgreement(ValueObjectEinvoice valueObjectEinvoice) throws Exception {
        PaymentAgreementService.resetCache();
        // The value object is sent in the key position, and no form body is passed, so null goes
        // in that slot.
        return AbstractService.restApiPutJson("payment/agreements/einvoices", VERSION_2, valueObjectEinvoice, null, StatusMessage.class, false);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> createEinvoiceMasterAgreement(IResponseListener<StatusMessage> responseListener, final ValueObjectEinvoiceMaster valueObjectEinvoiceMaster) {
        return new AbstractAsync<Void, StatusMessage>(responseListener) {

            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return EInvoiceService.createEinvoiceMasterAgreement(valueObjectEinvoiceMaster);
            }
        }.execute();
    }

    /**
     * Creates a master agreement with a POST to einvoice-master on version 2, after clearing the
     * cache.
     */
    static StatusMessage createEinvoiceMasterAgreement(ValueObjectEinvoiceMaster valueObjectEinvoiceMaster) throws Exception {
        PaymentAgreementService.resetCache();
        // The request always carries a notification, an empty one if none was set
        if (valueObjectEinvoiceMaster.getNotification() == null) {
            // The caller's object is changed in place, so after this call it holds the empty
            // Notification.
            valueObjectEinvoiceMaster.setNotification(new Notification());
        }
        return AbstractService.restApiPostJson("payment/agreements/einvoice-master", VERSION_2, valueObjectEinvoiceMaster, StatusMessage.class, false);
    }



    public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreement[]> getEinvoiceMasterAgreements(IResponseListener<PaymentAgreement[]> responseListener) {
        return new AbstractAsync<Void, PaymentAgreement[]>(responseListener) {

            @Override
            protected PaymentAgreement[] doInBackgroundImp(Void... params) throws Exception {
                return EInvoiceService.getEinvoiceMasterAgreements();
            }
        }.execute();
    }

    /**
     * Lists master agreements with a GET on version 1, the same way getEinvoiceAgreements lists
     * plain ones.
     */
    static PaymentAgreement[] getEinvoiceMasterAgreements() throws Exception {
        return AbstractService.restApiGet("payment/agreements/einvoice-master", VERSION_1, null, PaymentAgreement[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreementDetails> getEinvoiceMasterAgreementDetails(IResponseListener<PaymentAgreementDetails> responseListener, final Object entityKey) {
        return new AbstractAsync<Void, PaymentAgreementDetails>(responseListener) {

            @Override
            protected PaymentAgreementDetails doInBackgroundImp(Void... params) throws Exception {
                return EInvoiceService.getEinvoiceMasterAgreementDetails(entityKey);
            }
        }.execute();
    }

    /**
     * Like getEinvoiceAgreementDetails, but it posts entityKey to the einvoice-master details
     * path.
     */
    static PaymentAgreementDetails getEinvoiceMasterAgreementDetails(Object entityKey) throws Exception {
        return AbstractService.restApiPostJson("payment/agreements/einvoice-master/details", VERSION_1, entityKey, PaymentAgreementDetails.class, false);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> updateEinvoiceMasterAgreement(IResponseListener<StatusMessage> responseListener, final ValueObjectEinvoiceMaster valueObjectEinvoiceMaster) {
        return new AbstractAsync<Void, StatusMessage>(responseListener) {

            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return EInvoiceService.updateEinvoiceMasterAgreement(valueObjectEinvoiceMaster);
            }
        }.execute();
    }

    static StatusMessage updateEinvoiceMasterAgreement(ValueObjectEinvoiceMaster valueObjectEinvoiceMaster) throws Exception {
        PaymentAgreementService.resetCache();
        // Follows the same pattern as updateEinvoiceAgreement: the value object goes in the key
        // slot and the form body is null.
        return AbstractService.restApiPutJson("payment/agreements/einvoice-master", VERSION_2, valueObjectEinvoiceMaster, null, StatusMessage.class, false);
    }



    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> deleteEinvoiceMasterAgreement(IResponseListener<StatusMessage> responseListener, final Object entityKey) {
        return new AbstractAsync<Void, StatusMessage>(responseListener) {

            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return EInvoiceService.deleteEinvoiceMasterAgreement(entityKey);
            }
        }.execute();
    }

    static StatusMessage deleteEinvoiceMasterAgreement(Object entityKey) throws Exception {
        PaymentAgreementService.resetCache();
        // Deletes a master agreement with a POST to the delete path and entityKey as the body.
        return AbstractService.restApiPostJson("payment/agreements/einvoice-master/delete", VERSION_2, entityKey, StatusMessage.class, false);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, CustomerData> getCustomerData(IResponseListener<CustomerData> responseListener) {
        return new AbstractAsync<Void, CustomerData>(responseListener) {

            @Override
            protected CustomerData doInBackgroundImp(Void... params) throws Exception {
                return EInvoiceService.getCustomerData();
            }
        }.execute();
    }

    static CustomerData getCustomerData() throws Exception {
        // This is the only request outside the payment/agreements tree. It reads
        // einvoice/customer-data on version 1.
        return AbstractService.restApiGet("einvoice/customer-data", VERSION_1, null, CustomerData.class, MediaType.APPLICATION_FORM_URLENCODED);
    }


    // Special function to directly call the swedish e-faktura system with the received ticket
    public static void postToSEEfaktura(final IResponseListener<Integer> responseListener, final EfakturaSETicket ticket) {
        // A plain AsyncTask is used here, so none of AbstractAsync's handling applies. Success,
        // error and done are called by hand in onPostExecute.
        new AsyncTask<Void, Void, Void>() {

            // -1 marks "no response read". It stays -1 when any exception happens before
            // getResponseCode, and onPostExecute then takes the error path.
            private int responseCode = -1;

            @Override
            protected Void doInBackground(Void... aVoid) {
                HttpURLConnection connection = null;
                try {
                    // The target URL comes entirely from the ticket's sign-up link. A malformed
                    // link ends in the MalformedURLException branch.
                    connection = (HttpURLConnection) new URL(ticket.getSignupLink()).openConnection();
                    connection.setDoOutput(true); // Trigger POST.
                    connection.setReadTimeout(READ_TIMEOUT_MILLIES);
                    connection.setRequestMethod("POST");
                    // Uri.Builder percent-encodes the ticket into a form body. For example, a
                    // ticket "a b" becomes ticket=a%20b.
                    String queryString = new Uri.Builder().appendQueryParameter("ticket", ticket.getTicket()).build().getEncodedQuery();
                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    // The finally block closes the writer even when write throws, and closing the
                    // writer flushes the buffered text to the stream.
                    try {
                        writer.write(queryString);
                    } finally {
                        writer.close();
                    }
                    os.close();

                    connection.connect();

                    // get the response code
                    responseCode = connection.getResponseCode();

                } catch (MalformedURLException e) {
                    // Failures are only logged. The caller learns of them because responseCode
                    // stays -1 and the error branch runs.
                    Log.e(TAG, "Exception: ", e);
                } catch (IOException e) {
                    Log.e(TAG, "Exception: ", e);
                } finally {
                    // The connection is null only if opening it threw, so the check stops
                    // disconnect from failing on that path.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Only an exact 200 counts as success. For example, a 201, a redirect or the -1
                // sentinel all take the error branch.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    responseListener.success(new Integer(HttpURLConnection.HTTP_OK));
                } else {
                    // The NetworkError returns no code, title or message and asks for neither
                    // retry nor cache clearing. The user-facing text comes from the resource
                    // strings set on the exception below.
                    CustomException exception = new CustomException(new NetworkError() {
                        @Override
                        public ErrorCode getErrorCode() {
                            return null;
                        }

                        @Override
                        public String getTitle() {
                            return null;
                        }

                        @Override
                        public String getMessage() {
                            return null;
                        }

                        @Override
                        public boolean isRetry() {
                            return false;
                        }

                        @Override
                        public boolean isClearCache() {
                            return false;
                        }
                    });
                    exception.setTitle(R.string.sdc_api_error_1005_title);
                    exception.setMessage(R.string.sdc_api_error_1005_info);
                    // The error is reported with -1 as the second argument.
                    responseListener.error(exception, -1);
                }

                // done() is called after either branch, so the listener always gets it exactly
                // once, following success or error.
                responseListener.done();
            }

        }.execute();
    }
}
