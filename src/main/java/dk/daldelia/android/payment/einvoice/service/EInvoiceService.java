/*
 * Wraps four e-invoice REST calls: the grouped list, the details of one invoice, its specification
 * and payment. Each public method builds an AbstractAsync task with the given listener, and the
 * task's doInBackgroundImp runs the matching private blocking call. Only the grouped list is
 * cached, in a static field shared by all callers. The static block clears that cache on agreement
 * change and logout, and paying clears it around the PUT. Cache reads and writes take the class
 * lock, while the network call runs outside it.
 */
package dk.daldelia.android.payment.einvoice.service;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.payment.einvoice.model.EInvoice;
import dk.daldelia.android.payment.einvoice.model.EInvoiceListSE;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSE;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSpecification;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;

public final class EInvoiceService
{
    /**
     * Runs once, when the class is first initialized, so the listeners exist before any list can
     * be cached.
     */
    static
    {
        GenericListener.registerListener(new OnAgreementChangedListener() {
            @Override
            public void agreementChanged()
            {
                clearCache();
            }
            
        }, OnAgreementChangedListener.class);
        
        GenericListener.registerListener(new OnLogoutListener() {
            
            @Override
            public void loggedOut(SessionHandler session)
            {
                clearCache();
            }
        }, OnLogoutListener.class);
    }
    
    /**
     * Null until the first list fetch is stored and again after every clear; only read or written
     * under the class lock.
     */
    private static EInvoiceListSE mEInvoices;
    
    /**
     * Incremented on every clear; a fetch only stores its result if no clear happened meanwhile.
     */
    private static int mCacheGeneration;
    
    /**
     * Uses the same class lock as getEInvoices, so a fetch sees the null field and the new
     * generation together.
     */
    public static synchronized void clearCache()
    {
        mEInvoices = null;
        mCacheGeneration++;
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, EInvoiceListSE> getEInvoices(
            IResponseListener<EInvoiceListSE> listener)
    {
        return new AbstractAsync<Void, EInvoiceListSE>(listener)
        {
            @Override
            protected EInvoiceListSE doInBackgroundImp(Void... params)
                    throws Exception
            {
                return getEInvoices();
            }
        }.execute();
    }
    
    /**
     * Returns the cached list when there is one. Otherwise it records the generation, fetches
     * without holding the lock so other callers are not blocked by the network, and stores the
     * result only if the generation is unchanged. Example: generation 4 is read, then a logout
     * mid-fetch clears and makes it 5, so this caller still gets the result but it is not cached.
     */
    private static EInvoiceListSE getEInvoices() throws Exception {
        final int generation;
        synchronized (EInvoiceService.class) {
            if (mEInvoices != null) {
                return mEInvoices;
            }
            generation = mCacheGeneration;
        }
        
        // If this throws, nothing is cached and the exception leaves doInBackgroundImp to the
        // AbstractAsync task.
        EInvoiceListSE result = AbstractService.restApiGet(
                "einvoices/se/groupedByStatus", 1, null,
                EInvoiceListSE.class, MediaType.APPLICATION_FORM_URLENCODED);
        synchronized (EInvoiceService.class) {
            if (generation == mCacheGeneration) {
                mEInvoices = result;
            }
        }
        return result;
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, EInvoiceSE> getDetails(
            IResponseListener<EInvoiceSE> listener, final EInvoice object)
    {
        return new AbstractAsync<Void, EInvoiceSE>(listener)
        {
            @Override
            protected EInvoiceSE doInBackgroundImp(Void... params)
                    throws Exception
            {
                return getDetails(object);
            }
        }.execute();
    }

    /**
     * Builds the path from the invoice id, so object must be non-null.
     */
    private static EInvoiceSE getDetails(EInvoice object) throws Exception
    {
        return AbstractService.restApiGet(
                "einvoices/se/" + object.getId(), 1, null,
                EInvoiceSE.class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, EInvoiceSpecification> getSpecification(
            IResponseListener<EInvoiceSpecification> listener, final EInvoice object)
    {
        return new AbstractAsync<Void, EInvoiceSpecification>(listener)
        {
            @Override
            protected EInvoiceSpecification doInBackgroundImp(Void... params)
                    throws Exception
            {
                return getSpecification(object);
            }
        }.execute();
    }
    
    private static EInvoiceSpecification getSpecification(EInvoice object) throws Exception {
        return AbstractService.restApiGet(
                "einvoices/se/" + object.getId() + "/specification", 1, null,
                EInvoiceSpecification.class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> payEInvoice(
            IResponseListener<StatusMessage> listener,
            final EInvoiceSE eInvoice) {
        return new AbstractAsync<Void, StatusMessage>(listener)
        {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params)
                    throws Exception
            {
                return payEInvoice(eInvoice);
            }
        }.execute();
    }
    
    /**
     * The cache is cleared before and after the PUT, even if the PUT then fails, so the next list fetch
     * reflects the payment.
     */
    private static StatusMessage payEInvoice(EInvoiceSE eInvoice) throws Exception {
        // The first clear drops any list cached before the PUT starts. The one in finally also
        // discards a list that a fetch started after the first clear stored while the PUT ran.
        clearCache(); 
        try {
            return AbstractService.restApiPutJson(
                    "einvoices/se", 1, eInvoice,
                    StatusMessage.class, false);
        } finally {
            clearCache();
        }
    }
}
