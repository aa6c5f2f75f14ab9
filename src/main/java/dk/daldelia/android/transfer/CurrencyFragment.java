/*
 * Lets the user pick a transfer currency from a list fetched through TransferService, marking the
 * chosen one with a radio button and showing each currency's name, code, rate and flag.
 * onActivityCreated restores or loads the currency array and the selected CurrencyType, then
 * attaches the inner adapter, which reads both fields directly. A tap stores the new selection,
 * reports it to the host activity through Callback and redraws the rows. The host must implement
 * both Callback and OnNavigationListener, and both fields survive recreation through
 * onSaveInstanceState.
 */
package dk.daldelia.android.transfer;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.Refreshable;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.currency.model.Currency;
import dk.daldelia.android.transfer.model.DrawableFlags;
import dk.daldelia.android.wizard.NavigationButtonHandling;
import dk.daldelia.android.wizard.OnNavigationListener;

import java.text.NumberFormat;

/**
 * Show available currencies for a transfer
 * <p/>
 */

public class CurrencyFragment extends AbstractTaskFragment implements Refreshable {

    private static final String DATA_CURRENCIES = CurrencyFragment.class.getName() + ".Currencies";
    private static final String DATA_CURRENCY_TYPE = CurrencyFragment.class.getName() + ".CurrencyType";

    private CurrencyAdapter adapter;
    private Currency[] currencies;
    /**
     * Current selection, compared by identity with each Currency's code to check a row's radio
     * button and to find the scroll position.
     */
    private CurrencyType currencyType;
    private OnNavigationListener navigationListener;
    private NumberFormat numberFormatRate = null;
    private Callback callback = null;

    /**
     * Puts the initial selection in the arguments; onActivityCreated falls back to it only when
     * neither the field nor saved state supplies one.
     */
    static CurrencyFragment newInstance(CurrencyType currencyType) {
        CurrencyFragment fragment = new CurrencyFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putSerializable(DATA_CURRENCY_TYPE, currencyType);
        return fragment;
    }

    /**
     * The rate format follows the default locale and always shows exactly two fraction digits, so
     * in an English locale a rate of 7.4567 appears as 7.46 and a rate of 7 as 7.00.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        numberFormatRate = NumberFormat.getInstance();
        numberFormatRate.setMaximumFractionDigits(2);
        numberFormatRate.setMinimumFractionDigits(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.transfer_currency_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Currencies come from the field first, then from saved state, and only otherwise from the
        // network. The currency type follows field, then saved state, then arguments, so a choice
        // saved before recreation wins over the initial argument.
        if (currencies == null) {
            if (savedInstanceState == null || (currencies = (Currency[]) getSerializable(DATA_CURRENCIES, savedInstanceState)) == null) {
                loadCurrencies();
            }
        }

        if (currencyType == null && savedInstanceState != null) {
            currencyType = (CurrencyType) getSerializable(DATA_CURRENCY_TYPE, savedInstanceState);
        }
        if (currencyType == null && getArguments() != null) {
            currencyType = (CurrencyType) getSerializable(DATA_CURRENCY_TYPE, getArguments());
        }

        ListView listView = (ListView) findViewById(R.id.currencyListView);
        listView.setAdapter(adapter = new CurrencyAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The selection is stored before the callback fires, and the adapter is refreshed
                // last so that every row's radio button is recomputed against the new type.
                CurrencyType type = adapter.getItem(position).getCurrencyCode();
                setCurrencyType(type);
                callback.onChanged(type);
                adapter.update();
            }
        });


        // navigationListener is already set at this point, because onAttach runs before
        // onActivityCreated.
        NavigationButtonHandling.newFormStyle(getView(), this, navigationListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Callback or
        // OnNavigationListener.
        callback = (Callback) activity;
        navigationListener = (OnNavigationListener) activity;
    }

    public void setCurrencyType(CurrencyType type) {
        this.currencyType = type;
    }

    private void loadCurrencies() {

        // Returns at once while a load is marked as running. running() here and stopped() in
        // done() bracket the request, so a refresh during a load starts nothing new.
        if (isRunning()) {
            return;
        }

        showProgressIndicator();
        running();

        TransferService.getCurrenciesForTransfer(new AbstractResponseListener<Currency[]>(this) {
            @Override
            public void success(Currency[] currencies) {
                // On success the whole array is replaced, the list is redrawn and it scrolls to
                // the current selection. done() undoes running() and hides the progress indicator.
                CurrencyFragment.this.currencies = currencies;
                adapter.update();
                showSelectedIndex();
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
            }
        });
    }


    private void showSelectedIndex() {

        // Scrolls to the first currency whose code matches currencyType. With no data or no match,
        // the list position is left unchanged.
        if (currencies == null) {
            return;
        }

        for (int i = 0; i < currencies.length; i++) {
            if (currencies[i].getCurrencyCode() == currencyType) {
                ListView listView = (ListView) findViewById(R.id.currencyListView);
                listView.setSelection(i);
                return;
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Either value may be null; a null array makes the next onActivityCreated load the
        // currencies again.
        outState.putSerializable(DATA_CURRENCIES, currencies);
        outState.putSerializable(DATA_CURRENCY_TYPE, currencyType);
    }

    @Override
    public void refresh() {
        loadCurrencies();
    }

    private class CurrencyAdapter extends BaseAdapter {

        public void update() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // An absent array counts as zero rows, so the list can be attached before the
            // currencies arrive.
            return currencies == null ? 0 : currencies.length;
        }

        @Override
        public Currency getItem(int i) {
            return currencies[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.wizard_currency_list_item, viewGroup, false);
            }

            // Every field of the row is rewritten below, so a recycled row shows no data from its
            // earlier position.
            Currency currency = getItem(i);

            ((RadioButton) ViewHolder.get(convertView, R.id.selected)).setChecked(currency.getCurrencyCode() == currencyType);

            ViewHolder.getTextView(convertView, R.id.currencyListCountry).setText(currency.getLocalizedCurrencyName());
            ViewHolder.getTextView(convertView, R.id.currencyListCurrencyCode).setText(currency.getCurrencyCode().name());
            ViewHolder.getTextView(convertView, R.id.currencyListRate).setText(numberFormatRate.format(currency.getCurrencyRate().getRate()));

            ViewHolder.get(convertView, R.id.currencyListFlag).setContentDescription(currency.getLocalizedCurrencyName());
            ImageView flagImageView = (ImageView) ViewHolder.get(convertView, R.id.currencyListFlag);
            // The flag image is chosen from the currency code, and the localized name doubles as
            // the image's content description.
            flagImageView.setImageResource(DrawableFlags.getFlagResource(currency.getCurrencyCode()));
            flagImageView.setContentDescription(currency.getLocalizedCurrencyName());
            return convertView;
        }
    }

    /**
     * Implemented by the host activity, which is told of each currency the user taps.
     */
    interface Callback {
        void onChanged(CurrencyType currencyType);
    }
}
