/*
 * Fetches deposit data over the network in background tasks and hands each result to an
 * IResponseListener. Each public method wraps a private blocking REST call in an anonymous
 * AbstractAsync whose doInBackgroundImp makes the call. The private methods pass the endpoint
 * path, request and response type to AbstractService. The deposit list task runs on a
 * SerialExecutor looked up by name and returns nothing to the caller. The content and group tasks
 * are started with execute and no executor, and return the task wrapper to the caller.
 */
package dk.daldelia.android.deposit.service;

import dk.daldelia.android.deposit.model.DepositContentContainer;
import dk.daldelia.android.deposit.model.DepositGroupsContainer;
import dk.daldelia.android.deposit.model.DepositsResponse;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;

import org.springframework.http.MediaType;

/**
 * A service class to transport deposit data over the network.
 * 
 *
 */
public class DepositService {

    /**
     * Name passed to SerialExecutor.getInstance in getDeposits; only the deposit list task uses
     * it.
     */
    private static final String DEPOSIT_EXECUTOR = "DEPOSIT_EXECUTOR"; 
    
    /**
     * The delegate goes to the AbstractAsync constructor, and the caller gets no handle to the
     * running task, unlike the other two public methods.
     */
    public static void getDeposits(IResponseListener<DepositsResponse> delegate) {
        AbstractAsync<Void, DepositsResponse> asyncHandler = new AbstractAsync<Void, DepositsResponse>(delegate) {
            @Override
            protected DepositsResponse doInBackgroundImp(Void... voids) throws Exception {
                return getDeposits();
            }
        };
        SerialExecutor executor = SerialExecutor.getInstance(DEPOSIT_EXECUTOR);
        // An empty Void array is enough because doInBackgroundImp ignores its arguments.
        asyncHandler.execute(executor, new Void[]{});
    }
    
    /**
     * Blocking GET of deposit/list with no request body; any exception goes up to
     * doInBackgroundImp rather than being caught here.
     */
    private static DepositsResponse getDeposits() throws Exception {
        DepositsResponse depositResponse = AbstractService.restApiGet(
                "deposit/list", 1,
                null, DepositsResponse.class, MediaType.APPLICATION_FORM_URLENCODED);
        return depositResponse;
    }
    
    /**
     * The entity key is captured as a final variable by the anonymous task instead of being passed
     * as a task parameter, so the String varargs stay empty.
     */
    public static AbstractAsync.AsyncTaskWrapper<String, DepositContentContainer> getDepositContentAndDetails(final IResponseListener<DepositContentContainer> delegate, final EntityKey depositEntityKey) {
        AbstractAsync<String, DepositContentContainer> asyncHandler = new AbstractAsync<String, DepositContentContainer>(delegate) {
            @Override
            protected DepositContentContainer doInBackgroundImp(String... strings) throws Exception {
                return getDepositContentDetails(depositEntityKey);
            }
        };
        return asyncHandler.execute(new String[]{});
    }

    /**
     * Posts the key as JSON to deposit/depositcontent and returns the mapped container; exceptions
     * propagate to the task.
     */
    private static DepositContentContainer getDepositContentDetails(EntityKey key) throws Exception {
        DepositContentContainer container = 
                AbstractService.restApiPostJson(
                        "deposit/depositcontent", 
                        2,
                        key,
                        DepositContentContainer.class,false);
        return container;
    }
    
    /**
     * Same pattern as getDepositContentAndDetails; inside the task, the one-argument call resolves
     * to the private EntityKey overload, not back to this method.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, DepositGroupsContainer> getDepositGroups(final IResponseListener<DepositGroupsContainer> delegate, final EntityKey depositEntityKey) 
    {
        AbstractAsync<Void, DepositGroupsContainer> asyncHandler = new AbstractAsync<Void, DepositGroupsContainer>(delegate) {
            @Override
            protected DepositGroupsContainer doInBackgroundImp(Void... voids) throws Exception {
                return getDepositGroups(depositEntityKey);
            }
        };
        return asyncHandler.execute(new Void[]{});
    }

    /**
     * Posts the key as JSON to deposit/group; exceptions propagate to the background task.
     */
    private static DepositGroupsContainer getDepositGroups(EntityKey key) throws Exception {
        DepositGroupsContainer container = 
                AbstractService.restApiPostJson(
                        "deposit/group", 
                        1,
                        key,
                        DepositGroupsContainer.class,false);
        return container;
    }
}
