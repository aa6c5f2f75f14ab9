/*
 * Presents the transfer currencies returned by TransferService as a form input with a title,
 * marking the selected one with a radio button beside its name, code, two-decimal rate and flag.
 * onActivityCreated restores or loads the currency array and the selected CurrencyType, then
 * attaches the inner adapter, which reads both fields directly. Tapping a row stores the choice,
 * passes it to the host activity through Callback.onCurrencyChanged and redraws the rows. The host
 * activity must implement Callback, and both fields are written to saved state so they survive
 * recreation.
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
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFormInputFragment;
import dk.daldelia.android.currency.model.Currency;
import dk.daldelia.android.transfer.model.DrawableFlags;

import java.text.NumberFormat;

/**
 * Show available currencies for a transfer
 * NB Without wizard layout
 */

public class CurrencyFragmentNoWizard extends AbstractFormInputFragment {

    private static final String DATA_CURRENCIES = CurrencyFragmentNoWizard.class.getName() + ".Currencies";
    /**
     * Class-name-prefixed key, used both in the arguments from newInstance and in saved state.
     */
    private static final String DATA_CURRENCY_TYPE = CurrencyFragmentNoWizard.class.getName() + ".CurrencyType";

    private CurrencyAdapter adapter;
    private Currency[] currencies;
    /**
     * Selected currency, compared by identity against each row's currency code.
     */
    private CurrencyType currencyType;
    private NumberFormat numberFormatRate = null;
    private CurrencyFragmentNoWizard.Callback callback = null;

    /**
     * The type stored here only applies if neither the field nor saved state already holds one.
     */
    static CurrencyFragmentNoWizard newInstance(CurrencyType currencyType) {
        CurrencyFragmentNoWizard fragment = new CurrencyFragmentNoWizard();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putSerializable(DATA_CURRENCY_TYPE, currencyType);
        return fragment;
    }

    /**
     * Exactly two fraction digits in the default locale, so in an English locale a rate of 1.5 is
     * shown as 1.50 and 7.4567 as 7.46.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        numberFormatRate = NumberFormat.getInstance();
        numberFormatRate.setMaximumFractionDigits(2);
        numberFormatRate.setMinimumFractionDigits(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.transfer_currency_list_no_wizard, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order of sources for the currencies is field, then saved state, then a network load. For
        // the type it is field, then saved state, then arguments, so a selection made before
        // recreation is kept.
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
                // Selection is updated before notifying the host, and the adapter is redrawn
                // afterwards so the radio button mark moves to the tapped row.
                CurrencyType type = adapter.getItem(position).getCurrencyCode();
                setCurrencyType(type);
                callback.onCurrencyChanged(type);
                adapter.update();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host activity does not implement Callback.
        callback = (Callback) activity;
    }

    public void setCurrencyType(CurrencyType type) {
        this.currencyType = type;
    }

    /**
     * String resource id shown as this input's title.
     */
    @Override
    public int getTitle() {
        return R.string.transfer_currency_label;
    }

    private void loadCurrencies() {

        // Skips the request while one is already marked as running; done() calls stopped() to undo
        // running() whether or not success ran.
        if (isRunning()) {
            return;
        }

        showProgressIndicator();
        running();

        TransferService.getCurrenciesForTransfer(new AbstractResponseListener<Currency[]>(this) {
            @Override
            public void success(Currency[] currencies) {
                // Replaces the whole array, redraws the list and scrolls to the selected currency.
                CurrencyFragmentNoWizard.this.currencies = currencies;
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

        // Selects the first row whose code equals currencyType; with no data or no match, nothing
        // moves.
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
        // A null array saved here makes the next onActivityCreated load the currencies again.
        outState.putSerializable(DATA_CURRENCIES, currencies);
        outState.putSerializable(DATA_CURRENCY_TYPE, currencyType);
    }

    private class CurrencyAdapter extends BaseAdapter {

        public void update() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Zero rows until currencies are set, so the adapter can be attached before loading
            // finishes.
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

            // Inflates a row only when no recycled view is offered; all of its fields are set
            // below either way.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.wizard_currency_list_item, viewGroup, false);
            }

            // The radio button is checked only where the row's currency code is the current
            // selection.
            Currency currency = getItem(i);

            ((RadioButton) ViewHolder.get(convertView, R.id.selected)).setChecked(currency.getCurrencyCode() == currencyType);

            ViewHolder.getTextView(convertView, R.id.currencyListCountry).setText(currency.getLocalizedCurrencyName());
            ViewHolder.getTextView(convertView, R.id.currencyListCurrencyCode).setText(currency.getCurrencyCode().name());
            ViewHolder.getTextView(convertView, R.id.currencyListRate).setText(numberFormatRate.format(currency.getCurrencyRate().getRate()));

            ViewHolder.get(convertView, R.id.currencyListFlag).setContentDescription(currency.getLocalizedCurrencyName());
            ImageView flagImageView = (ImageView) ViewHolder.get(convertView, R.id.currencyListFlag);
            // The flag drawable comes from the currency code, and the localized name serves as its
            // content description.
            flagImageView.setImageResource(DrawableFlags.getFlagResource(currency.getCurrencyCode()));
            flagImageView.setContentDescription(currency.getLocalizedCurrencyName());
            return convertView;
        }
    }

    /**
     * Host-side listener told of each currency the user selects.
     */
    interface Callback {
        void onCurrencyChanged(CurrencyType currencyType);
    }
}
