/*
 * Runs a subclass's doInBackgroundImp on an AsyncTask and reports the outcome to an
 * IResponseListener on the main thread. execute wraps the work in an AsyncTaskWrapper and hands it
 * to TaskQueue, and each completed, cancelled or orphaned task tells TaskQueue it is done. Before
 * running, the task cancels itself when no network is active; afterwards a caught exception is
 * kept as either a NetworkError or a RestApiException, and onPostExecute routes the result to
 * error, apiException or success, or to destroyed when the listener's activity is gone.
 * RestApiException text may hold a JSON SigningDetail that is passed on to transaction listeners.
 */
package dk.daldelia.android.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.module.kotlin.KotlinModule;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.NetworkErrorTimeout;
import dk.daldelia.android.integration.NetworkErrorTransactionTimeout;
import dk.daldelia.android.integration.NetworkErrorUnknown;
import dk.daldelia.android.integration.NetworkException;
import dk.daldelia.android.integration.NoNetworkError;
import dk.daldelia.android.integration.RestApiErrorException;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.signing.SigningDetail;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.util.concurrent.Executor;

public abstract class AbstractAsync<Params, ResultEntity> {
    private static final String TAG = AbstractAsync.class.getSimpleName();
    protected final IResponseListener<ResultEntity> listener;

    public AbstractAsync(IResponseListener<ResultEntity> listener) {
        this.listener = listener;
    }

    public final AsyncTaskWrapper<Params, ResultEntity> execute(Params... params) {
        // Passes a null executor, leaving TaskQueue to decide how to start the task; the returned
        // wrapper lets the caller cancel it through doCancel.
        return execute(null, params);
    }

    public final AsyncTaskWrapper<Params, ResultEntity> execute(Executor executor, Params... params) {
        AsyncTaskWrapper<Params, ResultEntity> task = new AsyncTaskWrapper<Params, ResultEntity>(params) {
            // Written on the background thread and read in onPostExecute; AsyncTask makes writes
            // in doInBackground visible in onPostExecute, so these fields need no synchronization.
            private NetworkError networkError = null;

            private void destroyed() {
                // Used when the listener's activity is gone: it only frees the queue slot and
                // skips listener.done.
                TaskQueue.getInstance().done();
            }

            private void done() {
                // A listener that reports it handles done itself is not called here; the queue is
                // told in both cases.
                if (null != listener) {
                    boolean b = listener.isDoneHandledByListener();
                    if (!b) {
                        listener.done();
                    }
                }

                TaskQueue.getInstance().done();
            }

            private RestApiException restApiException = null;

            @Override
            protected ResultEntity doInBackground(Params... params) {
                ResultEntity doInBackground = null;
                // Failures are stored rather than thrown, so the result stays null and
                // onPostExecute picks the callback; any exception outside the listed types becomes
                // NetworkErrorUnknown.
                try {
                    doInBackground = doInBackgroundImp(params);

                } catch (NetworkException e) {
                    networkError = e;
                    Log.e(TAG, "NetworkException", e);

                } catch (RestApiException e) {
                    restApiException = e;
                    Log.e(TAG, "RestApiException", e);

                } catch (RestApiErrorException e) {
                    networkError = e;
                    Log.e(TAG, "RestApiErrorException", e);

                } catch (NetworkErrorTimeout e) {
                    Log.e(TAG, "NetworkErrorTimeout", e);
                    networkError = e;

                } catch (NetworkErrorTransactionTimeout e) {
                    Log.e(TAG, "networkErrorTransactionTimeout", e);
                    networkError = e;
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                    networkError = new NetworkErrorUnknown();
                    Log.e(this.getClass().getSimpleName(), "Unable to complete task", e);
                }

                // Unless the subclass returns true from continueInBackground, a task finishing
                // while the app is in the background blocks here on the application object's
                // monitor until another thread notifies it, which holds back onPostExecute until
                // then; an interrupt just ends the wait.
                synchronized (MobilebankApplication.getMobilbankApplication()) {
                    if (continueInBackground() == false) {
                        MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
                        if (app.isInBackground()) {
                            try {
                                Log.i(TAG, "Letting the background thread wait");
                                MobilebankApplication.getMobilbankApplication().wait();
                            } catch (InterruptedException e) {
                                //do nothing
                            }
                        }
                    }
                }

                return doInBackground;
            }

            @Override
            protected void onPostExecute(ResultEntity s) {
                super.onPostExecute(s);

                onPostExecuteImp(s);

                // Checked after onPostExecuteImp, so subclass post-processing runs even when the
                // activity is gone.
                AbstractTaskActivity context = listener.getContext();
                // A null, finishing or destroyed activity gets only destroyed(s): none of error,
                // apiException, success or listener.done is called.
                if (context == null || context.isFinishing() || context.isTaskActivityDestroyed()) {
                    listener.destroyed(s);
                    destroyed();

                } else {
                    try {
                        // A stored NetworkError takes precedence; the RestApiException and success
                        // branches are only reached when none was stored.
                        if (networkError != null) {
                            listener.error(networkError, s);

                        } else {
                            if (restApiException != null) {
                                if (listener instanceof AbstractTransactionResponseListener) {
                                    SigningDetail signingDetail = mapSigningDetail(restApiException.getExceptionText());
                                    // The SigningDetail overload is used only when the text parses
                                    // to a detail with both a signing type and a default text;
                                    // otherwise the plain overload is called.
                                    if (signingDetail != null && signingDetail.getSigningType() != null && signingDetail.getDefaultSigningText() != null) {
                                        listener.apiException(restApiException, signingDetail);
                                    } else {
                                        listener.apiException(restApiException);
                                    }
                                } else {
                                    listener.apiException(restApiException);
                                }

                            } else {
                                // Transaction listeners get a StatusMessage result through
                                // handleStatusMessage before success receives the same value.
                                if (listener instanceof AbstractTransactionResponseListener && s instanceof StatusMessage) {
                                    ((AbstractTransactionResponseListener) listener).handleStatusMessage((StatusMessage) s);
                                }
                                listener.success(s);
                            }
                        }
                    } finally {
                        // In finally, so the queue slot is released even if a listener callback
                        // throws.
                        done();
                    }
                }

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // getActiveNetworkInfo returns null when no network is active, which is treated as
                // offline.
                ConnectivityManager connectivityManager = ((ConnectivityManager) MobilebankApplication.getMobilbankApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info == null || !info.isConnectedOrConnecting()) {
                    // After cancel, AsyncTask calls onCancelled instead of onPostExecute, which
                    // releases the queue slot; the listener gets NoNetworkError with a null result
                    // and preExecute is not called.
                    cancel(true);
                    listener.error(new NoNetworkError(), null);

                } else {
                    listener.preExecute();
                }
            }

            @Override
            public boolean doCancel(boolean mayInterruptIfRunning) {
                Log.d("TraceAsync", "doCancel started");
                // cancel returns false when the task has already completed or been cancelled; the
                // listener is told in both cases, and a failure inside its cancel is only logged.
                boolean ret = this.cancel(mayInterruptIfRunning);
                Log.d("TraceAsync", "cancel executed returnValue: [" + ret + "]");
                try {
                    listener.cancel();
                } catch (Exception e) {
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "error calling cancel", e);
                    }
                }
                return ret;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                Log.d("TraceAsync", "onCancelled called");
                done();
            }
        };

        TaskQueue.getInstance().add(task, executor);
        return task;
    }

    private SigningDetail mapSigningDetail(String exceptionText) {
        SigningDetail signingDetail = null;
        // Null or empty text gives null, and text that fails to parse is logged and also gives
        // null, so callers need only a null check.
        if (TextUtils.isEmpty(exceptionText)) {
            return null;
        }
        ObjectMapper mapper = ObjectMapperUtils.getObjectMapper();
        try {
            // The Kotlin and Joda modules are registered on the mapper from ObjectMapperUtils
            // before reading, each time this runs.
            signingDetail = mapper.registerModule(new KotlinModule())
                    .registerModule(new JodaModule())
                    .readValue(exceptionText, SigningDetail.class);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return signingDetail;
    }

    protected void onPostExecuteImp(ResultEntity s) {

    }

    /**
     * Subclasses return true to deliver results without waiting while the app is in the
     * background.
     */
    protected boolean continueInBackground() {
        return false;
    }

    protected abstract ResultEntity doInBackgroundImp(Params... params) throws Exception;

    /**
     * Extension of default AsyncTask.
     */
    public static abstract class AsyncTaskWrapper<Params, ResultEntity> extends AsyncTask<Params, Void, ResultEntity> implements TaskQueue.Task {

        private Params[] params;

        public AsyncTaskWrapper(Params... params) {
            this.params = params;
        }

        @Override
        public AsyncTask<Params, Void, ResultEntity> execute() {
            // Uses the params captured by the constructor, so TaskQueue can start the task without
            // knowing its arguments.
            return super.execute(params);
        }

        @Override
        public Object executeOnExecutor(Executor executor) {
            // Before Honeycomb the executor argument is ignored and the plain execute path is
            // taken.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                return execute();
            } else {
                return super.executeOnExecutor(executor, params);
            }
        }

        /**
         * The task built in execute implements this by cancelling itself and then calling the
         * listener's cancel.
         */
        public abstract boolean doCancel(boolean mayInterruptIfRunning);
    }
}
