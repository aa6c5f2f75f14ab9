/*
 * Shows a list of currency rates with a favourite checkbox on each row, and its options menu
 * switches between all currencies and favourites only. Currencies come from
 * CurrencyService.getCurrencies on first creation, or from the saved instance state after
 * recreation, and refresh forces a reload from the server. Every load or filter change goes
 * through updateCurrencies, which builds a CurrenciesAndFavorites snapshot (the filtered, sorted
 * list plus the favourite set) and hands it to the adapter. A checkbox click stores the change
 * through CurrencyService, replaces the adapter's favourite set and tells the hosting activity
 * through Callback.
 */
package dk.daldelia.android.currency;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.Refreshable;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.currency.model.Currency;
import dk.daldelia.android.currency.service.CurrencyService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.enumeration.CurrencyType;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ListFragment extends AbstractTaskFragment implements Refreshable {

    /**
     * Implemented by the hosting activity: onAttach casts the activity to this type, so an
     * activity without it fails on attach with a ClassCastException. onFavoritesChanged runs after
     * each checkbox click, once the new favourite set has been stored.
     */
    interface Callback {
        void onFavoritesChanged();
    }

    public static final String KEY_SHOW_FAVOURITES = "KEY_SHOW_FAVOURITES";
    /**
     * Both Bundle keys are prefixed with the full class name.
     */
    private static final String DATA_CURRENCIES = ListFragment.class.getName() + ".Currencies";
    private static final String DATA_LAST_UPDATED = ListFragment.class.getName() + ".LastUpdated";
    /**
     * Null until a load succeeds or a saved state supplies it; onActivityCreated starts a load
     * whenever it is still null.
     */
    private Currency[] currencies;
    private CurrencyAdapter adapter = null;
    /**
     * Set to the moment this fragment received data, so it shows that time even when
     * CurrencyService answered from its disc cache.
     */
    private Date lastUpdate;
    private boolean showFavorites = false;
    /**
     * Created in onCreate; needs the adapter's rows only, so it is ready before any row is drawn.
     */
    private NumberFormat numberFormatRate = null;

    private Callback callback = null;

    static ListFragment newInstance() {
        return new ListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        numberFormatRate = NumberFormat.getInstance();
        numberFormatRate.setMaximumFractionDigits(2);
        // With minimum and maximum both 2, a rate of 7.4567 shows as 7.46 and 745.5 as 745.50,
        // using the default locale's decimal separator.
        numberFormatRate.setMinimumFractionDigits(2);
        // Without this, onCreateOptionsMenu is never called and the favourites toggle does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.currency_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must exist before updateCurrencies runs below, since that method writes
        // straight into it.
        adapter = new CurrencyAdapter();

        ListView listView = (ListView) getView().findViewById(R.id.currencyListView);

        listView.setAdapter(adapter);

        // Only a recreated fragment has saved state; if it saved null currencies, a load starts as
        // on a fresh start.
        if (savedInstanceState != null) {

            showFavorites = savedInstanceState.getBoolean(KEY_SHOW_FAVOURITES, showFavorites);

            currencies = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_CURRENCIES),
                    Currency.class);
            lastUpdate = (Date) savedInstanceState.getSerializable(DATA_LAST_UPDATED);
        }

        // A fresh start loads with forceUpdate false, so CurrencyService may answer from its
        // cache; restored data is shown again without a request.
        if (currencies == null) {
            loadCurrencies(false);
        } else {
            updateCurrencies();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback = (Callback) activity;
    }

    private void loadCurrencies(final boolean forceUpdate) {

        // A call while a load is in progress is dropped, so a refresh during the first load does
        // not force a new one.
        if (isRunning()) {
            return;
        }
        showProgressIndicator();

        // Marks the load as running until done() calls stopped(); that pair is what the guard
        // above checks.
        running();

        CurrencyService.getCurrencies(forceUpdate,
                new AbstractResponseListener<Currency[]>(this) {

                    @Override
                    public void success(Currency[] result) {
                        currencies = result;
                        lastUpdate = new Date();
                        updateCurrencies();
                    }

                    // Only a forced load reports its error through the normal handling; a failed
                    // cache-allowed load leaves the list as it was.
                    @Override
                    public void error(NetworkError error, Currency[] result) {

                        // If the force update fails, execute the normal error
                        // handling else don't do anything.
                        if (forceUpdate) {
                            super.error(error, result);
                        }
                    }

                    @Override
                    public void done() {
                        // Clears the running flag so a later load or refresh can start.
                        stopped();
                        hideProgressIndicator();
                    }
                },
                getContext().getResources().getInteger(R.integer.currency_cache_in_hours), getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_SHOW_FAVOURITES, showFavorites);
        // Saving the array lets a recreated fragment skip the network; a null array here leads to
        // a new load on restore.
        outState.putSerializable(DATA_CURRENCIES, currencies);
        outState.putSerializable(DATA_LAST_UPDATED, lastUpdate);
    }

    private void shiftFavorites(boolean on) {
        showFavorites = on;
        updateCurrencies();
    }

    void updateCurrencies() {
        adapter.setCurrencies(filterCurrencies());
    }

    /**
     * Reads the favourites from storage on each call, updates the last-updated label, picks all or
     * only favourite currencies and sorts them. When currencies is still null the label is left
     * alone and an empty list is returned.
     */
    private CurrenciesAndFavorites filterCurrencies() {

        List<Currency> showCurrencies = new ArrayList<Currency>();

        Set<CurrencyType> favorites = CurrencyService.getFavorites();

        TextView lastUpdateLabel = (TextView) getView().findViewById(R.id.currencyLableUpdate);

        if (currencies != null) {
            lastUpdateLabel.setText(getResources().getString(R.string.currencyConverter_lastUpdate_label_android,
                    getBankConfiguration().formatDate(lastUpdate), getBankConfiguration().formatTime(lastUpdate)));

            if (showFavorites == false) {
                // Arrays.asList is a view of the array, so the sort below also reorders the
                // currencies field itself.
                showCurrencies = Arrays.asList(currencies);
            } else {
                // Find the favourite currencies.
                for (Currency currency : currencies) {
                    // Matching is by currency code; a stored favourite with no currency in the
                    // loaded data simply shows nothing.
                    if (favorites.contains(currency.getCurrencyCode())) {
                        showCurrencies.add(currency);
                    }
                }
            }
        }

        final String languageCode = getMobilbankApplication().getLanguageLocale().locale.getLanguage();
        // The order depends on the app's language code through CurrencyComparator.
        Collections.sort(showCurrencies, new CurrencyComparator(languageCode));

        return new CurrenciesAndFavorites(showCurrencies, favorites);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.currency_list_menu, menu);

        // Exactly one of the two items is visible: the "on" item while favourites only are shown
        // (tapping it shows all), and the "off" item otherwise (tapping it filters).
        final MenuItem favoritesOff = menu.findItem(R.id.action_favorites_off);
        final MenuItem favoritesOn = menu.findItem(R.id.action_favorites_on);

        favoritesOn.setVisible(showFavorites);
        favoritesOn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Swaps the two items' visibility itself, then rebuilds the list from the new
                // flag.
                favoritesOn.setVisible(false);
                favoritesOff.setVisible(true);

                shiftFavorites(false);
                return true;
            }
        });

        favoritesOff.setVisible(!showFavorites);
        favoritesOff.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                favoritesOn.setVisible(true);
                favoritesOff.setVisible(false);

                shiftFavorites(true);
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void updateFavorites(Currency currency, boolean isSelected) {

        // The set returned by CurrencyService replaces the snapshot's favourites; the list is not
        // redrawn, as the clicked checkbox already shows the new state. The adapter must have
        // received a snapshot through setCurrencies first.
        adapter.updateFavorites(CurrencyService.updateFavourites(currency, isSelected));
    }

    private View.OnClickListener favoritesClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            CheckBox checkBox = (CheckBox) view;
            // The tag is set in getView on each bind, so a recycled row reports the currency it
            // shows now.
            Currency currency = (Currency) checkBox.getTag();
            boolean isSelected = checkBox.isChecked();

            updateFavorites(currency, isSelected);
            callback.onFavoritesChanged();
        }
    };

    private class CurrencyAdapter extends BaseAdapter {

        /**
         * Null until the first setCurrencies; getCount then returns 0, so no row is asked for.
         */
        private CurrenciesAndFavorites currenciesAndFavorites;

        public void setCurrencies(CurrenciesAndFavorites currenciesAndFavorites) {
            this.currenciesAndFavorites = currenciesAndFavorites;
            notifyDataSetChanged();
        }

        public void updateFavorites(Set<CurrencyType> favorites) {
            currenciesAndFavorites.setFavorites(favorites);
        }

        @Override
        public int getCount() {
            if (currenciesAndFavorites != null) {
                return currenciesAndFavorites.currencies.size();
            }
            return 0;
        }

        @Override
        public Currency getItem(int position) {
            return currenciesAndFavorites.currencies.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Only new rows are inflated and get the shared click listener; it reads the tag at
            // click time, so recycled rows need no new listener.
            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();

                row = inflater.inflate(R.layout.currency_list_item, parent, false);
                row.findViewById(R.id.currencyListIsFavourit).setOnClickListener(favoritesClickListener);
            }

            Currency currency = getItem(position);
            ViewHolder.getTextView(row, R.id.currencyListCountry).setText(currency.getLocalizedCurrencyName());
            ViewHolder.getTextView(row, R.id.currencyListCurrencyCode).setText(currency.getCurrencyCode().name());
            ViewHolder.getTextView(row, R.id.currencyListRate)
                    .setText(numberFormatRate.format(currency.getCurrencyRate().getRate()));

            ImageView flagImage = (ImageView) ViewHolder.get(row, R.id.currencyListFlag);
            flagImage.setImageResource(DrawableFlags.getFlagResource(currency.getCurrencyCode()));
            flagImage.setContentDescription(currency.getLocalizedCurrencyName());

            CheckBox favourit = (CheckBox) ViewHolder.get(row, R.id.currencyListIsFavourit);
            favourit.setTag(currency);
            favourit.setContentDescription(currency.getLocalizedCurrencyName());
            // Set on every bind from the snapshot's favourites, so a recycled checkbox never keeps
            // the previous row's state.
            favourit.setChecked((currenciesAndFavorites.favorites.contains(currency.getCurrencyCode())));

            return row;
        }
    }

    /**
     * Pairs the list the adapter shows with the favourite set used to tick its checkboxes; the
     * list is fixed per snapshot while the favourite set can be replaced after a click.
     */
    static class CurrenciesAndFavorites {

        public final List<Currency> currencies;
        public Set<CurrencyType> favorites;

        public CurrenciesAndFavorites(List<Currency> currencies, Set<CurrencyType> favorites) {
            this.currencies = currencies;
            this.favorites = favorites;
        }

        public void setFavorites(Set<CurrencyType> favorites) {
            this.favorites = favorites;
        }
    }

    @Override
    public void refresh() {
        // Forces a server reload, and its failure is reported, unlike the first cache-allowed
        // load.
        loadCurrencies(true);
    }
}
