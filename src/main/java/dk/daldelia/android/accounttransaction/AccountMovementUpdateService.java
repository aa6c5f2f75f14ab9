/*
 * Sends a transaction's new own text to a REST endpoint in an async task and then tells every
 * registered Callback that a transaction changed. Listeners are registered and removed through
 * GenericListener, keyed by the Callback interface class. updateAccountMovement builds an
 * EditTransactionTextRequest from the entity key and text, posts it, and calls the registered
 * callbacks from within doInBackgroundImp before the response is returned to the listener.
 */
package dk.daldelia.android.accounttransaction;

import dk.daldelia.android.accounttransaction.model.EditTransactionTextRequest;
import dk.daldelia.android.accounttransaction.model.EditTransactionTextResponse;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import java.util.Map;

/**
 * Service to update accounts movements.
 */
public class AccountMovementUpdateService {

    public interface Callback {
        void onTransactionUpdated();
    }

    /**
     * Callback.class is the key here, and it is the same key notify uses, so only listeners
     * registered this way are called.
     */
    public static void registerTransactionUpdated(AccountMovementUpdateService.Callback listener) {
        GenericListener.registerListener(listener, AccountMovementUpdateService.Callback.class);
    }

    public static void unregisterTransactionUpdated(AccountMovementUpdateService.Callback listener) {
        GenericListener.unregisterListener(listener, AccountMovementUpdateService.Callback.class);
    }

    /**
     * Updates own text for an account entry.
     *
     * @param listener    Listener receiving response callbacks
     * @param entityKey   The entity key of the entry that should be updated.
     * @param newOwnText  The new own text value.
     * @return            AsyncTaskWrapper with the call.
     */
    public static AbstractAsync.AsyncTaskWrapper<String, EditTransactionTextResponse> updateAccountMovement(
            IResponseListener<EditTransactionTextResponse> listener,
            final Map<String, Object> entityKey, final String newOwnText) {
        // The task is started at once, and the returned wrapper refers to the running call.
        return new AbstractAsync<String, EditTransactionTextResponse>(listener) {
            @Override
            protected EditTransactionTextResponse doInBackgroundImp(String... params) throws Exception {
                EditTransactionTextRequest request = new EditTransactionTextRequest();
                request.setEntityKey(entityKey);
                request.setNewOwnText(newOwnText);
                // If the post throws, the exception leaves doInBackgroundImp before the
                // notification, so callbacks hear only about posts that returned.
                final EditTransactionTextResponse response = AbstractService.restApiPostJson("accounts/transactions/edittransactiontext",
                        1, request, EditTransactionTextResponse.class, false);
                GenericListener.notify(new GenericListener.Visitor<AccountMovementUpdateService.Callback>() {
                    @Override
                    public void visit(AccountMovementUpdateService.Callback cb) {
                        cb.onTransactionUpdated();
                    }
                }, AccountMovementUpdateService.Callback.class);
                return response;
            }
        }.execute();
    }
}
