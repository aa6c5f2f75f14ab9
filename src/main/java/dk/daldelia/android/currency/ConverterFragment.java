/*
 * Runs a two-way currency converter: two spinners pick the source and target currency, a numeric
 * keyboard builds the amount digit by digit, and text views show the amount, the converted amount
 * and the rate. Currencies are fetched through CurrencyService, filtered to favorites and sorted,
 * then kept in the shared currencies list that both spinner adapters read. A selection in either
 * spinner saves the pair to preferences, rebuilds the converter and recalculates, while each key
 * press changes numericAmount and recalculates. The amount and the list are saved with the
 * instance state, so a restored fragment skips the first load.
 */
package dk.daldelia.android.currency;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.Refreshable;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.currency.model.Currency;
import dk.daldelia.android.currency.service.CurrencyService;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class ConverterFragment extends AbstractTaskFragment implements Refreshable {

    private static final String TAG = ConverterFragment.class.getSimpleName();
    private static final String KEY_COUNTRY_FROM = "KEY_COUNTRY_FROM";
    /**
     * When this flag is true, the target from the arguments wins over the stored preference for
     * the target currency.
     */
    private static final String KEY_USE_COUNTRY_TO_BUNDLE = "KEY_USE_COUNTRY_TO_BUNDLE";
    private static final String KEY_COUNTRY_TO = "KEY_COUNTRY_TO";

    /**
     * Keys for the saved instance state, prefixed with the class name.
     */
    private static final String DATA_NUMERIC_AMOUNT = ConverterFragment.class.getName() + ".NumericAmount";
    private static final String DATA_CURRENCIES = ConverterFragment.class.getName() + ".Currencies";

    private Spinner spinnerFrom;
    private Spinner spinnerTo;
    private TextView amount;
    private TextView amountConverted;
    private TextView currencyRate;
    private NumericKeyboard keyboard;

    /**
     * Entered amount as a whole number built by appending digits. It is passed unchanged to the
     * converter and to Amount.
     */
    long numericAmount = 0;

    /**
     * Rate label format with exactly two decimals, so a rate of 7.5 shows as 7.50 in the default
     * locale.
     */
    NumberFormat numberFormatRate = null;

    /**
     * Rebuilt in currencyChanged on every selection change. It is null while either spinner has no
     * item, which makes calculate show blank text.
     */
    private CurrencyConverter converter;
    /**
     * Favorites list shared by both spinner adapters. It is null until the first successful load
     * or a restore.
     */
    ArrayList<Currency> currencies = null;

    {
        numberFormatRate = NumberFormat.getInstance();
        numberFormatRate.setMaximumFractionDigits(2);
        numberFormatRate.setMinimumFractionDigits(2);
    }

    /**
     * Packs the source, the target and the override flag into the fragment arguments, which the
     * default lookups read later.
     */
    static ConverterFragment newInstance(String countryFrom, String countryTo, boolean useCountryToBundle) {
        ConverterFragment fragment = new ConverterFragment();

        Bundle b = new Bundle();
        b.putString(KEY_COUNTRY_FROM, countryFrom);
        b.putString(KEY_COUNTRY_TO, countryTo);
        b.putBoolean(KEY_USE_COUNTRY_TO_BUNDLE, useCountryToBundle);

        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.currency_converter, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the list and the amount, so the load at the end of this method is skipped.
        if (savedInstanceState != null) {
            currencies = (ArrayList<Currency>) savedInstanceState.getSerializable(DATA_CURRENCIES);
            numericAmount = savedInstanceState.getLong(DATA_NUMERIC_AMOUNT);
        }

        View v = getView();

        // initSpinner finds views through getView, so this must run after onCreateView has
        // inflated the layout.
        spinnerFrom = initSpinner(R.id.currencySpinner1);
        spinnerTo = initSpinner(R.id.currencySpinner2);
        amount = (TextView) v.findViewById(R.id.amount);
        amountConverted = (TextView) v.findViewById(R.id.amountConverted);
        currencyRate = (TextView) v.findViewById(R.id.currencyRate);

        v.findViewById(R.id.currencyButtonVS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchIndex();
            }
        });

        keyboard = (NumericKeyboard) v.findViewById(R.id.numericKeyboard);
        // The primary key is hidden and the secondary key becomes a delete key.
        keyboard.getPrimaryButton().setVisibility(View.INVISIBLE);
        keyboard.getSecondaryButton().setVisibility(View.VISIBLE);
        keyboard.getSecondaryButton().setText(R.string.app_delete_action);

        keyboard.setListener(new NumericKeyboard.OnNumberPressedListener() {
            @Override
            public void onPrimaryPressed() {
            }

            @Override
            public void onSecondaryPressed() {
                // Drops the last digit, so 1234 becomes 123. At 0 it stays 0.
                numericAmount = numericAmount / 10;
                calculate();
            }

            @Override
            public void onNumericPressed(int number, String letters, String description) {
                // The cap keeps the next append inside long range. The largest value that passes
                // is 999,999,999,999,999, which becomes at most 9,999,999,999,999,999, well below
                // Long.MAX_VALUE.
                if (numericAmount < 1000000000000000L) {
                    numericAmount = numericAmount * 10 + number;
                    calculate();
                }
            }

            @Override
            public void onSecondaryLongPressed() {
                // A long press on delete clears the whole amount.
                numericAmount = 0;
                calculate();
            }

            @Override
            public void onNumericLongPressed(int number, String letters, String description) {
            }
        });

        // With the flag set, the target comes straight from the arguments. Otherwise the stored
        // preference is used, with the argument as its fallback.
        boolean currencyToFromBundle = getArguments().getBoolean(KEY_USE_COUNTRY_TO_BUNDLE);
        CurrencyType defaultCurrencyFrom = getDefaultCurrencyFrom();
        CurrencyType defaultCurrencyTo = currencyToFromBundle ? getBundleCurrencyTo() : getDefaultCurrencyTo();

        // Loads only when nothing was restored. A restored list is already visible to the adapters
        // through the shared field.
        if (currencies == null) {
            loadCurrencies(defaultCurrencyFrom, defaultCurrencyTo, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(DATA_NUMERIC_AMOUNT, numericAmount);
        outState.putSerializable(DATA_CURRENCIES, currencies);
    }

    private void setDefaultIndex(CurrencyType from, CurrencyType to) {
        setDefaultIndex(spinnerFrom, from);
        setDefaultIndex(spinnerTo, to);
    }

    /**
     * Swaps the two positions. Each setSelection goes through the spinner listener, which saves
     * the new pair and recalculates.
     */
    private void switchIndex() {
        int spinner1SelectedIndex = spinnerFrom.getSelectedItemPosition();
        int spinner2SelectedIndex = spinnerTo.getSelectedItemPosition();

        spinnerFrom.setSelection(spinner2SelectedIndex);
        spinnerTo.setSelection(spinner1SelectedIndex);
    }

    private void setDefaultIndex(Spinner spinner, CurrencyType currencyType) {
        spinner.setSelection(getIndexForCurrency(currencyType));

    }

    /**
     * Uses the stored preference first, falls back to the from-country argument, then maps the
     * result with CurrencyType.lookUp.
     */
    private CurrencyType getDefaultCurrencyFrom() {
        return CurrencyType.lookUp(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.currencyFromCountry, getArguments().getString(KEY_COUNTRY_FROM)));
    }
    private CurrencyType getBundleCurrencyTo() {
        return CurrencyType.lookUp(getArguments().getString(KEY_COUNTRY_TO));
    }

    /**
     * Uses the stored target preference, falls back to the to-country argument, then maps the
     * result. Only the last statement's value is used.
     */
    private CurrencyType getDefaultCurrencyTo() {
        getArguments().getString(KEY_COUNTRY_TO);
        PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.currencyToCountry, getArguments().getString(KEY_COUNTRY_TO));
        return CurrencyType.lookUp(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.currencyToCountry, getArguments().getString(KEY_COUNTRY_TO)));
    }

    /**
     * Returns the position of the type in the current list, or 0 when the type is null or absent,
     * so a stale preference selects the first entry. It needs currencies to be non-null, which
     * holds once a load has succeeded.
     */
    private int getIndexForCurrency(CurrencyType currencyType) {
        if (currencyType == null) {
            return 0;
        }
        
        int index = 0;
        for (Currency currency : currencies) {
            if (currencyType == currency.getCurrencyCode()) {
                return index;
            }
            index++;
        }
        
        return 0;
    }

    /**
     * Allows one load at a time: while a load runs, further calls return at once and are dropped.
     * The cached result is kept for the number of hours in the currency_cache_in_hours resource
     * unless forceRefresh is set.
     */
    void loadCurrencies(final CurrencyType defaultCurrencyFrom, final CurrencyType defaultCurrencyTo, boolean forceRefresh) {
        if (isRunning()) {
            return;
        }
        running();
        showProgressIndicator();
        CurrencyService.getCurrencies(forceRefresh, new AbstractResponseListener<Currency[]>(this) {
            @Override
            public void success(Currency[] currencyArray) {
                // A null array leaves the previous list and selection in place.
                if (currencyArray != null) {
                    ConverterFragment.this.currencies = getFavorites(currencyArray);
                    notifyDataLoaded();
                    CurrencyType defaultTo = getArguments().getBoolean(KEY_USE_COUNTRY_TO_BUNDLE) ? getBundleCurrencyTo() : getDefaultCurrencyTo();
                    // Explicit defaults win. When null, as from refresh or favoritesChanged, the
                    // defaults are recomputed now, so they include any pair the spinner listener
                    // has saved.
                    setDefaultIndex(defaultCurrencyFrom != null ? defaultCurrencyFrom : getDefaultCurrencyFrom(), defaultCurrencyTo != null ? defaultCurrencyTo : defaultTo);
                }
            }

            @Override
            public void done() {
                // Clears the running flag so the next loadCurrencies call can start.
                hideProgressIndicator();
                stopped();
            }
        }, getContext().getResources().getInteger(R.integer.currency_cache_in_hours), getContext());
    }

    private void notifyDataLoaded() {
        notifyDataLoaded(spinnerFrom);
        notifyDataLoaded(spinnerTo);
    }

    private void notifyDataLoaded(Spinner spinner) {
        ((BaseAdapter) spinner.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Keeps the currencies whose code is in the favorites set and sorts them by localized name
     * with the app language's collation. An empty favorites set gives an empty list, which leaves
     * both spinners empty.
     */
    private ArrayList<Currency> getFavorites(Currency[] currencyArray) {
        ArrayList<Currency> list = new ArrayList<Currency>();
        Set<CurrencyType> favorites = CurrencyService.getFavorites();
        for (Currency currency : currencyArray) {
            if (favorites.contains(currency.getCurrencyCode())) {
                list.add(currency);
            }
        }
        Collections.sort(list, new CurrencyComparator(getMobilbankApplication().getLanguageLocale().locale.getLanguage()));
        return list;
    }

    /**
     * Builds a converter only when both spinners have a selected item, then refreshes the rate
     * label and both amounts.
     */
    private void currencyChanged() {
        Currency from = (Currency) spinnerFrom.getSelectedItem();
        Currency to = (Currency) spinnerTo.getSelectedItem();

        if (from != null && to != null) {
            this.converter = new CurrencyConverter(from, to);
        } else {
            this.converter = null;
        }

        // With no converter the label shows 0.00.
        String rate = numberFormatRate.format(converter != null ? converter.rate : 0.0);
        currencyRate.setText(getResources().getString(R.string.currencyConverter_rate_label_android, rate));
        calculate();
    }

    /**
     * Shows blank amounts while there is no converter. Otherwise it formats the current
     * numericAmount in both currencies.
     */
    private void calculate() {
        String formattedCalculatedNumber = "";
        String formattedAmount = "";
        if (converter != null) {
            formattedCalculatedNumber = converter.getFormattedCalculatedNumber(numericAmount);
            formattedAmount = converter.getFormattedAmount(numericAmount);
        }

        amount.setText(formattedAmount);
        amountConverted.setText(formattedCalculatedNumber);

        // Delete is disabled while the amount is zero.
        keyboard.getSecondaryButton().setEnabled(numericAmount != 0);
    }

    /**
     * Gives each spinner its own adapter over the shared list and a listener that persists the
     * pair and recalculates.
     */
    private Spinner initSpinner(int id) {
        Spinner spinner = (Spinner) getView().findViewById(id);
        spinner.setAdapter(new CurrencySpinnerAdapter(getActivity()));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Both spinners are read on either event, so each selection saves the full current
                // pair.
                final CurrencyType from = ((CurrencySpinnerAdapter)spinnerFrom.getAdapter()).getItem(spinnerFrom.getSelectedItemPosition()).getCurrencyCode();
                final CurrencyType to = ((CurrencySpinnerAdapter)spinnerTo.getAdapter()).getItem(spinnerTo.getSelectedItemPosition()).getCurrencyCode();

                PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                    @Override
                    public void edit(SharedPreferences.Editor editor) {
                        editor.putString(PreferenceUtils.PreferenceKeys.currencyFromCountry.name(), from.name());
                        editor.putString(PreferenceUtils.PreferenceKeys.currencyToCountry.name(), to.name());
                    }
                });
                currencyChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Runs when a list becomes empty, which nulls the converter and blanks the
                // amounts.
                currencyChanged();
            }
        });
        return spinner;
    }

    /**
     * Inside this fragment the name CurrencyConverter refers to this nested class, not to the
     * top-level class of the same package. It uses the same rate and unit formulas.
     */
    private static class CurrencyConverter {

        private final Currency currencyTo;
        private final Currency currencyFrom;
        private final double unitAdjustment;
        private final double rate;

        public CurrencyConverter(Currency currencyFrom, Currency currencyTo) {
            this.currencyTo = currencyTo;
            this.currencyFrom = currencyFrom;
            // The ratio is computed in double, so units 1 and 100 give 0.01 instead of the 0 an
            // integer division would give.
            unitAdjustment = ((double)(currencyFrom.getCurrencyRate().getUnit())) / currencyTo.getCurrencyRate().getUnit();
            rate = currencyTo.getCurrencyRate().getRate() / currencyFrom.getCurrencyRate().getRate() * 100;
        }

        public long getCalculatedNumber(long numericAmount) {
            // Example: source rate 100 and unit 100, target rate 750 and unit 100 give rate 750
            // and unitAdjustment 1, so 1500 converts to round(1500 / 750 * 100) = 200.
            return Math.round(numericAmount / (rate * unitAdjustment) * 100.0);
        }

        public String getFormattedAmount(long numericAmount) {
            return MobilebankConfiguration.getInstance().formatAmount(new Amount(numericAmount), false) + " " + currencyFrom.getCurrencyCode();
        }

        public String getFormattedCalculatedNumber(long numericAmount) {
            return  MobilebankConfiguration.getInstance().formatAmount(new Amount(getCalculatedNumber(numericAmount)), false) + " " + currencyTo.getCurrencyCode();
        }
    }

    /**
     * Inner class that reads the fragment's currencies field, so after the list is replaced both
     * adapters only need notifyDataSetChanged. The count is 0 while the list is null.
     */
    private class CurrencySpinnerAdapter extends BaseAdapter {

        private final LayoutInflater layoutInflater;

        public CurrencySpinnerAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return currencies != null ? currencies.size() : 0;
        }

        @Override
        public Currency getItem(int position) {
            return currencies.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. BaseAdapter also uses this view for the
            // dropdown rows.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.currency_spinner_item, parent, false);
            }

            final Currency c = getItem(position);
            ViewHolder.getTextView(convertView, R.id.currencyListCountry).setText(c.getCurrencyCode().name());
            ImageView image = (ImageView) ViewHolder.get(convertView, R.id.currencyListFlag);

            image.setImageResource(DrawableFlags.getFlagResource(c.getCurrencyCode()));

            return convertView;
        }
    }

    /**
     * Forces a fresh fetch and takes the selection defaults from preferences again.
     */
    @Override
    public void refresh() {
        loadCurrencies(null, null, true);  // force refresh

    }

    /**
     * Rebuilds the favorites list without forcing a fetch. The call is dropped if a load is
     * already running.
     */
    void favoritesChanged() {
        loadCurrencies(null, null, false);
    }
}
