package dk.daldelia.android.currency.service;

import android.content.Context;
import android.util.Log;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.currency.model.Currency;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.SerialExecutor;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.springframework.http.MediaType;

/**
 * Provider of currencies and favorites.
 */
public class CurrencyService {

    private static final String TAG = CurrencyService.class.getSimpleName();

    // Used for the backgound threads
    private static final String CURRENCY_EXECUTOR = "CURRENCY_EXECUTOR";

    /**
     * Load currencies. Differentiate between loading from local cache and
     * loading with a force reload from server.
     *
     * @param forceUpdate If true, load with a force reload from server. Otherwise load form local cache
     * @param listener The listener to be notified when data is ready..
     * @param numberOfHoursUntilCacheExpires The number of hours the cached currencies are used before reloading.
     * @param context An android context
     */
    public static void getCurrencies(final boolean forceUpdate,
            final AbstractResponseListener<Currency[]> listener,
            final int numberOfHoursUntilCacheExpires, final Context context) {
        AbstractAsync<Void, Currency[]> loaderTask = new AbstractAsync<Void, Currency[]>(listener) {

            @Override
            protected Currency[] doInBackgroundImp(Void... params) throws Exception {
                Currency[] currencies = null;

                // If a force update is desired, load straight from JSON, which
                // in turn will try saving it to the device.
                if (forceUpdate) {
                    currencies = loadCurrenciesFromJson(context);
                } else {
                    // Converts the resource value to milliseconds. For example, 24 hours gives 24
                    // * 60 * 60 * 1000 = 86,400,000.
                    final int cacheInMillis = numberOfHoursUntilCacheExpires * 60 * 60 * 1000;

                    CurrencyCache cache = loadCurrencyFromDisc(context);
                    // Fetches from the server when nothing usable is on disc or the copy is older
                    // than the limit. A missing or unreadable file counts as no cache.
                    if (cache == null || cache.getCurrencies() == null
                            || System.currentTimeMillis() - cache.getLastUpdate() > cacheInMillis) {

                        // If this call throws, the exception leaves the task and the stale cache
                        // below is not used. The fallback applies only when the fetch returns
                        // null.
                        currencies = loadCurrenciesFromJson(context);
                    }

                    // Covers a fresh cache that skipped the fetch and a fetch that returned null
                    // while an older copy exists.
                    if (currencies == null && cache != null) {
                        currencies = cache.getCurrencies();
                    }
                }

                return currencies;
            }};

        // All currency loads run on the same named executor.
        loaderTask.execute(SerialExecutor.getInstance(CURRENCY_EXECUTOR));
    }

    static Currency[] loadCurrenciesFromJson(Context context) throws Exception {

        Currency[] currencies = AbstractService.restApiGet("currency/currencies",
                1, null, Currency[].class, MediaType.APPLICATION_FORM_URLENCODED);

        // Every fetch overwrites the disc copy, even with a null result. A cache saved with null
        // currencies forces a fetch on the next non-forced load.
        saveCurrencyListToDisc(context, new CurrencyCache(currencies));

        return currencies;
    }

    private static final String CURRENCIES_FILE_NAME = CurrencyService.class.getSimpleName() + ".CURRENCY_FILE_NAME";

    /**
     * Write failures are only logged, so a fetched list is still returned to the caller.
     */
    private static void saveCurrencyListToDisc(Context context, CurrencyCache cache) {
        try {
            FileOutputStream fos = context.openFileOutput(CURRENCIES_FILE_NAME, Context.MODE_PRIVATE);
            ObjectMapperUtils.getObjectMapper().writeValue(fos, cache);

            fos.flush();
            fos.close();

        } catch (Exception e) {
            Log.e(TAG, "error saving currencies", e);
        }
    }

    /**
     * Returns null on any read failure, including a file that does not exist yet.
     */
    private static CurrencyCache loadCurrencyFromDisc(Context context) {

        CurrencyCache cache = null;

        try {

            FileInputStream fo = context.openFileInput(CURRENCIES_FILE_NAME);
            cache = ObjectMapperUtils.getObjectMapper().readValue(fo, CurrencyCache.class);
        } catch (Exception e) {
            Log.w(TAG, "error getting currencies", e);
        }

        return cache;
    }

    /**
     * Holds all currencies and the timestamp when last updated.
     */
    private static class CurrencyCache implements Serializable {

        private static final long serialVersionUID = 1L;
        private final long lastUpdate;
        private final Currency[] currencies;

        public CurrencyCache(Currency[] currencies) {
            this.currencies = currencies;
            // The timestamp is taken when the cache is built, which is right after the server
            // fetch. Expiry is measured from this moment.
            this.lastUpdate = System.currentTimeMillis();
        }

        /**
         * For reading the cache file: Jackson then sets both fields from it.
         */
        private CurrencyCache() {
            this(null);
        }

        public long getLastUpdate() {
            return lastUpdate;
        }

        public Currency[] getCurrencies() {
            return currencies;
        }
    }

    /**
     * Add a currency to or remove it from the favourites and notify the
     * listeners.
     *
     * Favourits are stored in Android shared preferences.
     *
     * @param currency Currency to be updated.
     * @param isFavorite Determine if currency is marked as a favourite.
     * @return The updated set of favorite currencies.
     */
    public static Set<CurrencyType> updateFavourites(Currency currency, boolean isFavorite) {

        // getFavorites returns a new set, so nothing is persisted until the names are stored
        // below.
        Set<CurrencyType> favorites = getFavorites();

        if (isFavorite) {
            favorites.add(currency.getCurrencyCode());
        } else {
            favorites.remove(currency.getCurrencyCode());
        }
        // Favourites are stored as enum names in a string set, because shared preferences cannot
        // hold enums.
        final Set<String> storeFavorites = new HashSet<String>();

        for (CurrencyType currencyType : favorites) {
            storeFavorites.add(currencyType.name());
        }

        PreferenceUtils.putStringSet(PreferenceUtils.PreferenceKeys.currencyFavorites.name(), storeFavorites);

        // Notify listeners
        GenericListener.notify(new GenericListener.Visitor<OnCurrencyFavoritesChangedListener>() {

            @Override
            public void visit(OnCurrencyFavoritesChangedListener listener) {
                listener.onCurrencyFavoritesChanged();
            }
        }, OnCurrencyFavoritesChangedListener.class);

        return favorites;
    }

    /**
     * Get the current set of favorite currencies.
     *
     * @return The favorite currencies.
     */
    public static Set<CurrencyType> getFavorites() {
        final Set<String> favoritsAsString = PreferenceUtils
                .getStringSet(PreferenceUtils.PreferenceKeys.currencyFavorites.name());

        Set<CurrencyType> favorites = new HashSet<CurrencyType>();

        for (String currencyCode : favoritsAsString) {
            // Names that lookUp cannot resolve are skipped rather than failing the whole set.
            CurrencyType type = CurrencyType.lookUp(currencyCode);
            if (type != null) {
                favorites.add(type);
            }
        }
        return favorites;
    }
}
