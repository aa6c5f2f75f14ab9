/*
 * Groups core backend calls and two process-wide caches: the shared session, kept in a static
 * field, and the app configuration, kept on the session handler. Each public method wraps a
 * blocking static call in an AbstractAsync task that reports to the given listener, while the
 * package-private methods make the request directly. A static initializer registers listeners that
 * clear the shared session on logout, language change and agreement change. Loading the
 * configuration from the network also notifies OnAppConfigurationLoaded listeners.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.model.miscellanious.SharedSession;
import dk.daldelia.android.model.miscellanious.SharedSessionRequest;
import dk.daldelia.android.responses.Response;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SilentListener;

import java.util.ArrayList;

import org.springframework.http.MediaType;

public class CoreService {


    public static void registerOnAppConfigurationLoadedListener(OnAppConfigurationLoaded listener) {
        GenericListener.registerListener(listener, OnAppConfigurationLoaded.class);
    }
    public static void unregisterOnAppConfigurationLoadedListener(OnAppConfigurationLoaded listener) {
        GenericListener.unregisterListener(listener, OnAppConfigurationLoaded.class);
    }

    static {
        // These run only once the class has been initialized. clearSharedSession also bumps the
        // generation, so a session fetch already under way when one of these events fires is
        // returned to its caller but not cached.
        GenericListener.registerListener(new OnLogoutListener() {
            @Override
            public void loggedOut(SessionHandler sessionHandler) {
                clearSharedSession();
            }

        }, OnLogoutListener.class);


        GenericListener.registerListener(new MobilebankApplication.OnLanguageChangedListener() {
            @Override
            public void onLanguageChanged(Language language) {
                clearSharedSession();
            }
        }, MobilebankApplication.OnLanguageChangedListener.class);

        GenericListener.registerListener(new OnAgreementChangedListener() {
            @Override
            public void agreementChanged() {
                clearSharedSession();
            }
        }, OnAgreementChangedListener.class);
    }


    /**
     * Shared by silentPing and silentLogOut, whose callers pass no listener of their own.
     */
    private static final SilentListener<Void> SILENT_LISTENER = new SilentListener<Void>();

    /**
     * Runs ping in a task and discards its Response; the returned wrapper is the caller's only
     * handle on it.
     */
    public static AsyncTaskWrapper<Void, Void> silentPing() {
        return new AbstractAsync<Void, Void>(SILENT_LISTENER) {

            @Override
            protected Void doInBackgroundImp(Void... params) throws Exception {
                ping();
                return null;
            }
        }.execute();
    }

    static Response ping() throws Exception {
        return AbstractService.ping();
    }

    static void logOut(SessionHandler sessionHandler) throws Exception {
        AbstractService.logout(sessionHandler);
    }

    /**
     * OverviewService calls this from its logout listener, right after silently resetting its own
     * overview cache.
     */
    static void silentLogOut(final SessionHandler sessionHandler) {
        new AbstractAsync<Void, Void>(SILENT_LISTENER) {
            @Override
            protected Void doInBackgroundImp(Void... params) throws Exception {

                logOut(sessionHandler);

                return null;
            }

            @Override
            protected void onPostExecuteImp(Void result) {

            }
        }.execute();

    }

    private static SharedSession sharedSession = null;

    // Bumped on every clear, so a fetch that started before a clear does not store its result.
    private static int sharedSessionGeneration = 0;

    /**
     * Synchronized on CoreService.class, the lock getSharedSession(boolean) and
     * getAppConfiguration also take, so the null write and the generation bump are seen together.
     */
    private static synchronized void clearSharedSession() {
        sharedSession = null;
        sharedSessionGeneration++;
    }

    /**
     * Async form with useCache true: a stored session is returned without a request.
     */
    public static AsyncTaskWrapper<Void, SharedSession> getCachedSharedSession(IResponseListener<SharedSession> listener) {

        return new AbstractAsync<Void, SharedSession>(listener) {
            @Override
            protected SharedSession doInBackgroundImp(Void... v) throws Exception {
                return getSharedSession(true);
            }
        }.execute();
    }

    /**
     * Async form with useCache false: it always requests, and stores the result unless the cache
     * was cleared in the meantime.
     */
    public static AsyncTaskWrapper<Void, SharedSession> getSharedSession(IResponseListener<SharedSession> listener) {
        return new AbstractAsync<Void, SharedSession>(listener) {
            @Override
            protected SharedSession doInBackgroundImp(Void... v) throws Exception {
                return getSharedSession(false);
            }
        }.execute();
    }

    /**
     * Only a true useCache with a non-null cache skips the network. A fetch replaces the
     * cached value, even when useCache is false, unless the cache was cleared while it ran.
     */
    static SharedSession getSharedSession(boolean useCache) throws Exception{
        // The lock is released during the request so other callers are not held up. Example:
        // generation 3 is read here, a logout clears the cache and makes it 4, the fetch finishes,
        // 3 differs from 4, so the older session is returned but not stored.
        int generation;
        synchronized (CoreService.class) {
            if (useCache && sharedSession != null) {
                return sharedSession;
            }
            generation = sharedSessionGeneration;
        }
        SharedSession fetched = AbstractService.restApiPostJson("customcontent/sharedsession", 1, new SharedSessionRequest(), SharedSession.class, false);
        synchronized (CoreService.class) {
            if (generation == sharedSessionGeneration) {
                sharedSession = fetched;
            }
        }
        return fetched;
    }

    /**
     * The whole method, request included, holds the CoreService.class lock, so concurrent callers
     * wait and then find the configuration already on the session handler; shared-session cache
     * access waits too. Listeners are notified only after a network load has been stored, and when
     * this runs off the main thread they run while the lock is still held.
     */
    static synchronized AppConfigurationModel getAppConfiguration() throws Exception{
        AppConfigurationModel conf;
        if (AbstractService.getSessionHandler().getAppConfiguration() != null) {
            conf = AbstractService.getSessionHandler().getAppConfiguration();
        } else {
            conf = AbstractService.restApiGet("miscellaneous/siteInformation", 1, null, AppConfigurationModel.class, MediaType.APPLICATION_FORM_URLENCODED);
            AbstractService.getSessionHandler().setAppConfiguration(conf);
            notifyAppConfigurationLoaded();
        }
        return conf;
    }

    public static AsyncTaskWrapper<Void, AppConfigurationModel> getAppConfiguration(IResponseListener<AppConfigurationModel> listener) {
        return new AbstractAsync<Void, AppConfigurationModel>(listener) {
            @Override
            protected AppConfigurationModel doInBackgroundImp(Void... params) throws Exception {
                return CoreService.getAppConfiguration();
            }
        }.execute();
    }


    /**
     * Sends cacheItems as the JSON body of a cache/invalidate request in a task; the result is
     * always Void.
     */
    public static AsyncTaskWrapper<Void, Void> invalidateCache(IResponseListener<Void> listener, final ArrayList<String> cacheItems) {
        return new AbstractAsync<Void, Void>(listener) {
            @Override
            protected Void doInBackgroundImp(Void... params) throws Exception {
                return CoreService.invalidateCache(cacheItems);
            }
        }.execute();
    }

    private static Void invalidateCache(ArrayList<String> cacheItems) throws Exception {

        return AbstractService.restApiPostJson("cache/invalidate", 1, cacheItems, Void.class, false);
    }


    /**
     * Calls onAppConfigurationLoaded on a snapshot of the registered listeners;
     * GenericListener.notify decides which thread runs them.
     */
    private static void notifyAppConfigurationLoaded() {
        GenericListener.notify(new GenericListener.Visitor<OnAppConfigurationLoaded>() {
            @Override
            public void visit(OnAppConfigurationLoaded listener) {
                listener.onAppConfigurationLoaded();
            }
        }, OnAppConfigurationLoaded.class);
    }


}
