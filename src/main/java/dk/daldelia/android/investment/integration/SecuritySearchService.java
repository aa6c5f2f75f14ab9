/*
 * Runs security searches and quote lookups against the investment market REST endpoints. Each
 * public entry point wraps a blocking private call in an AbstractAsync task on the AsyncTask
 * thread pool. Overview searches are cached per query string in a 50-entry LRU map keyed by
 * security type; expand() updates that map in place, and an agreement-changed event empties it.
 * QuotesLoader fetches one security's quotes per RecyclerView row: the row's itemView tag weakly
 * holds its current task, the task weakly holds the row, and a task only reports to its listener
 * while that pairing still holds. Its pause flag can hold tasks before they reach the network.
 */
package dk.daldelia.android.investment.integration;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.SecurityGroupModel;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.model.SecurityType;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class SecuritySearchService
{
    private static final String TAG = SecuritySearchService.class.getSimpleName();

    private static final String REQ_PARAM_QUERY = "q";

    /**
     * Holds up to 50 queries. Each value maps a security type to its group in the order the server
     * returned the groups, so cache hits keep that order.
     */
    private static final LruCache<String, Map<SecurityType, SecurityGroupModel>> mSearchResultCache = new LruCache<>(
            50);

    static
    {
        // Registered once when the class loads, so no result cached before an agreement change is
        // served after it.
        GenericListener.registerListener(new OnAgreementChangedListener()
        {
            @Override
            public void agreementChanged()
            {
                mSearchResultCache.evictAll();
            }

        }, OnAgreementChangedListener.class);
    }

    /**
     * Returns the wrapper from execute, so the caller keeps a handle on the running task. The
     * listener receives the array fetched by the private overload.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, SecurityModel[]> getQuotes(
            IResponseListener<SecurityModel[]> iResponseListener, final String source,
            final List<String> securityIds)
    {

        return new AbstractAsync<Void, SecurityModel[]>(iResponseListener)
        {

            @Override
            protected SecurityModel[] doInBackgroundImp(Void... params) throws Exception
            {
                return getQuotes(source, securityIds);
            }
        }.execute(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static SecurityModel[] getQuotes(String source, List<String> securityIds) throws Exception
    {
        // The ids are joined with commas and the joined string is URL-encoded as one path segment,
        // so ids A and B become A%2CB. The source is appended without encoding.
        String url = "investment/market/securities/list/" + source + "/"
                + URLEncoder.encode(TextUtils.join(",", securityIds), "utf-8");

        // Uses API version 1 with no query parameters. A null result is passed on as is, and
        // QuotesLoaderTask hands it straight to its listener.
        return AbstractService
                .restApiGet(url, 1, null, SecurityModel[].class,
                        MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, SecurityGroupModel[]> query(
            IResponseListener<SecurityGroupModel[]> iResponseListener, final String query)
    {
        return new AbstractAsync<Void, SecurityGroupModel[]>(iResponseListener)
        {
            @Override
            protected SecurityGroupModel[] doInBackgroundImp(Void... params) throws Exception
            {
                return SecuritySearchService.query(query);
            }
        }.execute(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static SecurityGroupModel[] query(String query) throws Exception
    {
        // The key is the raw query string, so queries that differ only in case or spacing are
        // cached separately.
        Map<SecurityType, SecurityGroupModel> cached = mSearchResultCache.get(query);
        if (cached != null)
        {
            // A hit is rebuilt from the map's values. It holds only groups that had a non-null
            // type, and after expand() it holds the expanded group in place of the overview one.
            List<SecurityGroupModel> securityGroupModels = new ArrayList<>();
            Collection<SecurityGroupModel> values = cached.values();
            for (SecurityGroupModel securityGroupModel : values)
            {
                securityGroupModels.add(securityGroupModel);
            }
            return securityGroupModels.toArray(new SecurityGroupModel[securityGroupModels.size()]);
        }

        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        // The query goes as typed, as in expand(); buildURL encodes it once.
        params.add(REQ_PARAM_QUERY, query);

        SecurityGroupModel[] securityGroups = AbstractService
                .restApiGet("investment/market/search/overview", 1, params,
                        SecurityGroupModel[].class, MediaType.APPLICATION_FORM_URLENCODED);

        // A null response is returned as is and not cached, so the next identical query goes to
        // the server again.
        if (securityGroups != null)
        {
            Map<SecurityType, SecurityGroupModel> groupedModels = new LinkedHashMap<>();
            for (SecurityGroupModel securityGroup : securityGroups)
            {
                // Groups without a type cannot be keyed, so they are left out of the cache but
                // stay in the array returned below. A later group with a duplicate type overwrites
                // the earlier one and keeps the earlier one's position.
                if (securityGroup.getType() != null)
                {
                    groupedModels.put(securityGroup.getType(), securityGroup);
                }
            }
            mSearchResultCache.put(query, groupedModels);
        }

        return securityGroups;
    }

    /**
     * URL-encodes the query as UTF-8. If encoding throws, it logs the input and returns it
     * unchanged.
     */
    private static String prepareQuery(String query)
    {
        try
        {
            query = URLEncoder.encode(query, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            Log.d(TAG, "Cannot encode  " + query);
        }
        return query;
    }

    /**
     * Unlike query(), it returns nothing, so the caller has no handle on the task. The listener
     * receives the single fetched group.
     */
    public static void expand(IResponseListener<SecurityGroupModel> iResponseListener,
            final SecurityType securityType, final String query)
    {
        new AbstractAsync<Void, SecurityGroupModel>(iResponseListener)
        {
            @Override
            protected SecurityGroupModel doInBackgroundImp(Void... voids) throws Exception
            {
                return SecuritySearchService.expand(securityType, query);
            }
        }.execute(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static SecurityGroupModel expand(SecurityType securityType, String query) throws Exception
    {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add(REQ_PARAM_QUERY, query);

        // securityType.name() becomes the last path segment, so securityType must not be null.
        SecurityGroupModel securityGroupModel = AbstractService
                .restApiGet("investment/market/search/" + securityType.name(), 1,
                        params,
                        SecurityGroupModel.class, MediaType.APPLICATION_FORM_URLENCODED);

        if (securityGroupModel != null)
        {
            // Only an existing cache entry for the same query string is patched. If the overview
            // was never cached or was evicted, the expanded group is not cached at all.
            Map<SecurityType, SecurityGroupModel> cached = mSearchResultCache.get(query);
            if (cached != null)
            {
                cached.put(securityType, securityGroupModel);
            }
        }

        return securityGroupModel;
    }

    // ------------------------------------------------------------------
    // helper class to load quotes in background
    private static QuotesLoader mQuotesLoaderInstance;

    /**
     * Lazily creates one shared loader, so every caller shares the same pause flag and lock.
     */
    public static QuotesLoader getQuotesLoader()
    {
        if (mQuotesLoaderInstance == null)
        {
            mQuotesLoaderInstance = new QuotesLoader();
        }
        return mQuotesLoaderInstance;
    }

    // ------------------------------------------------------------------

    public interface IQuotesLoaderListener<T>
    {
        /**
         * Called on the main thread from onPostExecute when doInBackground caught an exception and
         * the row still belongs to the task.
         */
        void onException(final Exception exception);

        /**
         * Called on the main thread with the fetched quotes, which may be null, and only while the
         * row still belongs to the task.
         */
        void onPostExecute(final T result);

        /**
         * Called on the main thread when the task was cancelled. The result is whatever
         * doInBackground returned, often null.
         */
        void onCancelled(final T result);
    }

    // ------------------------------------------------------------------

    public static class QuotesLoader
    {
        /**
         * Shared by every task of this loader: tasks wait on it while paused, and setPauseWork and
         * onCancelled notify on it.
         */
        private final Object mPauseWorkLock = new Object(); // monitor

        private boolean mPauseWork = false; // by flagging this boolean we
        // can pause looping in threads

        private static class QuotesLoaderTaskHolder
        {
            /**
             * Weak, so a row tag does not keep an old task alive. Once the task is collected,
             * getQuotesLoaderTask returns null and cancelPotentialWork treats the row as free.
             */
            private final WeakReference<QuotesLoaderTask> mQuotesLoaderTaskWeakReference;

            private QuotesLoaderTaskHolder(QuotesLoaderTask quotesLoaderTask)
            {
                super();
                final WeakReference<QuotesLoaderTask> reference = new WeakReference<>(quotesLoaderTask);
                mQuotesLoaderTaskWeakReference = reference;
            }

            QuotesLoaderTask getQuotesLoaderTask()
            {
                return mQuotesLoaderTaskWeakReference.get();
            }
        }

        class QuotesLoaderTask extends AsyncTask<Void, Void, SecurityModel[]>
        {
            private Exception mException = null;

            private final IQuotesLoaderListener<SecurityModel[]> mListener;

            /**
             * Compared in cancelPotentialWork to decide whether a rebind asks for the same
             * security.
             */
            final SecurityModel mSecurityModel;

            /**
             * Weak, so a pending task does not keep a recycled or discarded row alive.
             */
            private WeakReference<ViewHolder> mQuotesLoaderTaskViewHolder;

            QuotesLoaderTask(IQuotesLoaderListener<SecurityModel[]> listener,
                    ViewHolder viewHolder, SecurityModel securityModel)
            {
                mListener = listener;
                mSecurityModel = securityModel;
                final WeakReference<ViewHolder> mQuotesLoaderTaskViewHolder1 = new WeakReference<>(
                        viewHolder);
                mQuotesLoaderTaskViewHolder = mQuotesLoaderTaskViewHolder1;
            }

            @Override
            protected final SecurityModel[] doInBackground(Void... params)
            {
                try
                {
                    // Wait here if work is paused and the task is not cancelled
                    synchronized (mPauseWorkLock)
                    {
                        // A loop rather than a single wait, because notifyAll wakes every task and
                        // each must recheck both conditions. cancel(true) interrupts the wait, the
                        // exception is logged, and the isCancelled check then ends the loop.
                        while (mPauseWork && !isCancelled())
                        {
                            try
                            {
                                mPauseWorkLock.wait();
                            }
                            catch (InterruptedException e)
                            {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    }

                    // Skips the network when the task was cancelled while paused, or when the row
                    // has since been bound to another task or collected. Null is then returned.
                    if (!isCancelled() && getAttachedViewHolder() != null)
                    {
                        Log.d(TAG, "doInBackground Task running");
                        // Asks the blocking getQuotes for one security's quotes on this pool
                        // thread.
                        return getQuotes(mSecurityModel.getSource(),
                                Collections.singletonList(mSecurityModel.getId()));
                    }
                    else
                    {
                        Log.d(TAG, "doInBackground Task cancelled");
                    }
                }
                catch (Exception e)
                {
                    // Kept for onPostExecute, which hands it to onException on the main thread;
                    // null is returned alongside it.
                    mException = e;
                }
                return null;
            }

            @Override
            protected void onCancelled(SecurityModel[] result)
            {
                super.onCancelled(result);
                // make sure that the cancel task won't get stuck waiting
                synchronized (mPauseWorkLock)
                {
                    mPauseWorkLock.notifyAll();
                }
                // The listener is told of cancellation whether or not the row is still attached,
                // unlike onPostExecute.
                mListener.onCancelled(result);
            }

            @Override
            protected void onPostExecute(SecurityModel[] securityModels)
            {
                super.onPostExecute(securityModels);
                // Routes a cancelled task to onCancelled, as the override above does.
                if (isCancelled())
                {
                    mListener.onCancelled(securityModels);
                }
                else if (getAttachedViewHolder() != null)
                {
                    // Reached only while the row still belongs to this task. A detached row gets
                    // no callback at all, so a stale result never reaches a row rebound to another
                    // security.
                    if (mException != null)
                    {
                        mListener.onException(mException);
                    }
                    else
                    {
                        mListener.onPostExecute(securityModels);
                    }
                }
            }

            /**
             * Get attached view holder or null if this task is/was cancelled
             */
            private ViewHolder getAttachedViewHolder()
            {
                // Example: row R starts task T1, then is rebound and starts T2. R's tag now points
                // to T2, so T1 gets null here and neither fetches nor reports.
                final ViewHolder viewHolder = mQuotesLoaderTaskViewHolder.get();
                final QuotesLoaderTask quotesLoaderTask = getQuotesLoaderTask(viewHolder);

                if (this == quotesLoaderTask)
                {
                    return viewHolder;
                }
                return null;
            }
        }

        /**
         * Returns true when a new task should start: none was bound, the bound task was collected or has finished,
         * or it was for a different security and is now cancelled with interrupt. Returns false
         * when a task for an equal SecurityModel is already bound.
         */
        static boolean cancelPotentialWork(SecurityModel securityModel, ViewHolder viewHolder)
        {
            final QuotesLoaderTask quotesLoaderTask = QuotesLoader.getQuotesLoaderTask(viewHolder);

            // A finished task is treated like no task, so a rebind after completion always starts
            // a new load.
            if (quotesLoaderTask != null && quotesLoaderTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                final SecurityModel mSecurityModel = quotesLoaderTask.mSecurityModel;
                // A bound task with no security model counts as different work and is cancelled.
                if ((mSecurityModel == null) || (!mSecurityModel.equals(securityModel)))
                {
                    quotesLoaderTask.cancel(true);
                    Log.d(TAG, "cancelPotentialWork - cancelled work for " + securityModel);
                }
                else
                {
                    // The same work is already in progress.
                    return false;
                }
            }
            // No task associated with the view holder, or an existing task was
            // cancelled.
            return true;
        }

        private static QuotesLoaderTask getQuotesLoaderTask(ViewHolder viewHolder)
        {
            if (viewHolder != null)
            {
                // The R.id.quotes_loader_id key keeps this slot apart from other tags on the same
                // itemView. A tag of any other type is ignored.
                final Object tag = viewHolder.itemView.getTag(R.id.quotes_loader_id);
                if ((tag != null) && (tag instanceof QuotesLoaderTaskHolder))
                {
                    final QuotesLoaderTaskHolder quotesLoaderTaskHolderWeakReference =
                            (QuotesLoaderTaskHolder) tag;
                    return quotesLoaderTaskHolderWeakReference.getQuotesLoaderTask();
                }
            }
            return null;
        }

        public void loadQuotes(final SecurityModel securityModel,
                final ViewHolder viewHolder,
                final IQuotesLoaderListener<SecurityModel[]> listener)
        {
            if (QuotesLoader.cancelPotentialWork(securityModel, viewHolder))
            {
                final QuotesLoaderTask quotesLoaderTask =
                        new QuotesLoaderTask(listener, viewHolder, securityModel);
                final QuotesLoaderTaskHolder quotesLoaderTaskHolder =
                        new QuotesLoaderTaskHolder(quotesLoaderTask);
                // Set before execution so that getAttachedViewHolder in the new task already sees
                // this task. viewHolder must not be null here, since its itemView is tagged.
                viewHolder.itemView.setTag(R.id.quotes_loader_id, quotesLoaderTaskHolder);
                // Tasks run on the shared thread pool, so rows load in parallel and can finish in
                // any order. The tag check keeps late results off rebound rows.
                quotesLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * Pause any ongoing background work.
         *
         * @param pauseWork
         *            <code>true</code> if work should be paused,
         *            <code>false</code> otherwise.
         */
        public void setPauseWork(boolean pauseWork)
        {
            synchronized (mPauseWorkLock)
            {
                // Setting true only holds tasks that have not yet passed the wait loop; a task
                // already fetching runs on. Setting false wakes all waiting tasks.
                mPauseWork = pauseWork;
                if (!mPauseWork)
                {
                    mPauseWorkLock.notifyAll();
                }
            }
        }
    }
}
