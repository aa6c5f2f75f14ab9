/*
 * Shows up to five currency rates on a dashboard widget, preferring the user's favourite
 * currencies and falling back to the full fetched list when none of them is a favourite.
 * onWidgetCreated either restores the favourites saved by onSaveWidgetInstanceState or fetches
 * currencies through CurrencyService, and both paths end in onCurrenciesLoaded, which rebuilds the
 * row views. The two list fields are shared state: mAllCurrencies is set only by a successful
 * fetch, mFilteredCurrencies by a fetch or a restore. A favourites-change listener registered at
 * creation and removed in onDestroy starts a fresh fetch through the handler.
 */
package dk.daldelia.android.currency;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.currency.model.Currency;
import dk.daldelia.android.currency.service.CurrencyService;
import dk.daldelia.android.currency.service.OnCurrencyFavoritesChangedListener;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.widget.AbstractWidget;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Widget showing the rates of the favorite currencies
 */
public class CurrencyWidget extends AbstractWidget implements OnCurrencyFavoritesChangedListener {

	/**
	 * Caps the rows added by addCurrencyViews; with eight favourites only the first five in sorted
	 * order are shown.
	 */
	private static final int MAX_CURRENCIES_DISPLAYED = 5;

	/**
	 * Prefixed with the class name, keeping it distinct from keys that other classes put in the
	 * same Bundle.
	 */
	private static final String DATA_CURRENCIES = CurrencyWidget.class.getName() + ".DATA_CURRENCIES";

	/**
	 * Favourite currencies sorted by CurrencyComparator; the only list saved to and restored from
	 * the instance state.
	 */
	private ArrayList<Currency> mFilteredCurrencies;

	/**
	 * Every fetched currency, drawn only when no favourite is present; stays null after a restore
	 * until a fetch succeeds.
	 */
	private ArrayList<Currency> mAllCurrencies;

	/**
	 * Created in onWidgetCreated before any row can be built, since createCurrencyView formats
	 * every rate with it.
	 */
	private NumberFormat numberFormatRate = null;

	/**
	 * Holds the currency rows; onCurrenciesLoaded clears and refills it on each call.
	 */
	private ViewGroup mCurrencyViews;

	/**
	 * Bound to the Looper of the thread that constructs the widget; onCurrencyFavoritesChanged
	 * posts reloads onto that thread.
	 */
	private Handler mHandler = new Handler();

	public CurrencyWidget(String klass, boolean secure, Map<String, Object> containerTranslationMap) {
		super(klass, secure, containerTranslationMap);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected View onCreateView(ViewGroup container, final Bundle savedInstanceState) {
		final View view = LayoutInflater.from(getContext()).inflate(R.layout.currency_widget, container, false);
		mCurrencyViews = (ViewGroup) view.findViewById(R.id.currency_widget_listview);
		return view;
	}

	/** {@inheritDoc} */
	@Override
	public void onWidgetCreated(Bundle savedInstanceState) {
		super.onWidgetCreated(savedInstanceState);
		// Must run before onCurrenciesLoaded below, which may build rows at once from restored
		// data.
		setupNumberFormatter();
		// A restored state with no saved array yields an empty list. An empty or missing list
		// reaches loadCurrencies, as for a widget that was never restored.
		if (savedInstanceState != null) {
			final Currency[] currencies = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_CURRENCIES), Currency.class);
			if (currencies != null) {
				mFilteredCurrencies = new ArrayList<>(Arrays.asList(currencies));
			} else {
				mFilteredCurrencies = new ArrayList<>();
			}
		}
		if (mFilteredCurrencies == null || mFilteredCurrencies.size() < 1) {
			loadCurrencies();
		} else {
			// Restored favourites are drawn without a network call; mAllCurrencies is still null
			// at this point.
			onCurrenciesLoaded();
		}

		// Let's take care of the updating of the widget
		GenericListener.registerListener(this, OnCurrencyFavoritesChangedListener.class);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Let's take care of the updating of the widget
		GenericListener.unregisterListener(this, OnCurrencyFavoritesChangedListener.class);
	}

	private void loadCurrencies() {
		// Drops the call while a fetch is in flight, e.g. a favourites change arriving during the
		// first load; the flag is cleared in done().
		if (isRunning()) {
			return;
		}
		running();

        // The click listener handed to WidgetResponseListener calls loadCurrencies again, starting
        // a new fetch through the same guard.
        CurrencyService.getCurrencies(false, new WidgetResponseListener<Currency[]>(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadCurrencies();
			}
		}) {
			@Override
			public void success(Currency[] currencies) {
				// Kept as the fallback for when no fetched currency is a favourite.
				mAllCurrencies = new ArrayList<Currency>(Arrays.asList(currencies));
				mFilteredCurrencies = filterCurrencies(currencies);
			}

			@Override
			public void done() {
				// Clears the running flag before redrawing; if success did not run, the lists keep
				// their earlier values and are drawn as they are.
				super.done();
				CurrencyWidget.this.done();
				onCurrenciesLoaded();
			}
		}, getContext().getResources().getInteger(R.integer.currency_cache_in_hours), getContext());
	}

	private void onCurrenciesLoaded() {
		TextView emptyView = (TextView)findViewById(android.R.id.empty);
		// The empty view appears only when both lists are empty; with no favourites but 30 fetched
		// currencies, five rows from the full list are still shown.
		if ((mFilteredCurrencies == null || mFilteredCurrencies.size() < 1) && (mAllCurrencies == null || mAllCurrencies.size() < 1)) {
			emptyView.setVisibility(View.VISIBLE);
			mCurrencyViews.setVisibility(View.GONE);
			hideToolBar();
		} else {
			showToolBar();
			emptyView.setVisibility(View.GONE);
			mCurrencyViews.setVisibility(View.VISIBLE);

			// Remove the previously added currency views
			mCurrencyViews.removeAllViews();

			// Favourites take precedence over the full list.
			if (mFilteredCurrencies != null && mFilteredCurrencies.size() > 0) {
				addCurrencyViews(mFilteredCurrencies);
			} else if (mAllCurrencies != null && mAllCurrencies.size() > 0) {
				addCurrencyViews(mAllCurrencies);
			}
		}
	}

	private void addCurrencyViews(ArrayList<Currency> currencys) {

		// Add views for at most MAX_CURRENCIES_DISPLAYED currencies.
		int i = 0;
		for (Currency currency : currencys) {
			if (i >= MAX_CURRENCIES_DISPLAYED) {
				break;
			}
			i++;

			mCurrencyViews.addView(createCurrencyView(currency));
		}
	}

	private ArrayList<Currency> filterCurrencies(Currency[] currencys) {
		ArrayList<Currency> fc = new ArrayList<Currency>();

		// Matching is on the currency code, so only currencies whose code is in the favourites set
		// are kept; a null array yields an empty list.
		final Set<CurrencyType> favorites = CurrencyService.getFavorites();
		if (currencys != null) {
			for (final Currency currency : currencys) {
				if (favorites.contains(currency.getCurrencyCode())) {
					fc.add(currency);
				}
			}
		}
		// The comparator gets the application's language code, so the order can differ between app
		// languages.
		Collections.sort(fc, new CurrencyComparator(MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.getLanguage()));

		return fc;
	}

	private View createCurrencyView(final Currency currency) {

		// Inflated with the widget container for layout parameters but not attached;
		// addCurrencyViews adds it to mCurrencyViews.
		final View view = LayoutInflater.from(getContext()).inflate(R.layout.currency_widget_item, getWidgetContainerView(), false);
		final ImageView flag = (ImageView) ViewHolder.get(view, R.id.currencyListFlag);
		// The flag is chosen by the currency type's country; a country with no flag entry gets a
		// transparent image.
		flag.setImageResource(DrawableFlags.getFlagResource(currency.getCurrencyCode()));
		flag.setContentDescription(currency.getLocalizedCurrencyName());
		final TextView country = (TextView) ViewHolder.get(view, R.id.currencyListCountry);
		country.setText(currency.getLocalizedCurrencyName());
		final TextView code = (TextView) ViewHolder.get(view, R.id.currencyListCurrencyCode);
		code.setText(currency.getCurrencyCode().name());
		final TextView rate = (TextView) ViewHolder.get(view, R.id.currencyListRate);
		// Always two decimals in the default locale, e.g. a rate of 7.4612 shows as 7.46, or as
		// 7,46 where the comma is the decimal separator.
		rate.setText(numberFormatRate.format(currency.getCurrencyRate().getRate()));

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the currency screen with this row's currency preselected by its code name.
				startActivity(CurrencyActivity.getLauncherIntent(getTaskActivity(), currency.getCurrencyCode().name()));
			}
		});

		return view;
	}

	@Override
	public void onSaveWidgetInstanceState(Bundle outState) {
		// Only the favourites are saved; mAllCurrencies is not, so after a restore the full-list
		// fallback is unavailable until a fetch. A null value becomes an empty list on restore,
		// which then triggers a fetch.
		super.onSaveWidgetInstanceState(outState);
		// Save the filtered currencies
		outState.putSerializable(DATA_CURRENCIES, mFilteredCurrencies != null ? mFilteredCurrencies.toArray(new Currency[mFilteredCurrencies.size()]) : null);
	}

	@Override
	protected boolean hasFooterToolbar(){

		return super.hasFooterToolbar();
	}
	@Override
	protected int getWidgetFooterMenuResourceId() {return R.menu.currency_widget_menu;}

	@Override
	protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
		return new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {

					case R.id.currency_widget_view_all_action:
						// Open CurrencyActivity without a selected currency
						startActivity(CurrencyActivity.getLauncherIntent(getTaskActivity()));
						return true;
				}
				// Any other menu item is left unhandled.
				return false;
			}
		};
	}

	@Override
	public CharSequence getTitle() {
		return getResources().getString(R.string.currencyConverter_converter_title);
	}

	@Override
	public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
		// Reports available for every configuration; isWidgetAvailable is where the model's
		// currency flag is checked.
		return true;
	}

	@Override
	public boolean isSecure() {
		// Reports false regardless of the secure flag given to the constructor.
		return false;
	}

	@Override
	public boolean isWidgetAvailable(WidgetServiceConfigurationModel model) {
		return model.isCurrency();
	}

	private void setupNumberFormatter() {
		// Uses the default locale's grouping and decimal symbols.
		numberFormatRate = NumberFormat.getInstance();
		numberFormatRate.setMaximumFractionDigits(2);
		numberFormatRate.setMinimumFractionDigits(2);
	}

	@Override
	public void onCurrencyFavoritesChanged() {
		// The reload is posted rather than run directly, so it runs on the handler's thread even
		// when the change is reported from another thread; the running guard still drops it if a
		// fetch is under way.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				loadCurrencies();
			}
		});
	}

	@Override
	public ArrayList<WidgetAction> getWidgetActions(final Context context) {

		// Currency widget action
		final ArrayList<WidgetAction> widgetActions = new ArrayList<WidgetAction>();
		// A single action that opens the currency screen with no currency selected and is labelled
		// with the widget title.
		widgetActions.add(new WidgetAction() {
			@Override
			public Intent getAction() {
				return CurrencyActivity.getLauncherIntent(context);
			}

			@Override
			public CharSequence getlabel() {
				return context.getResources().getString(R.string.currencyConverter_converter_title);
			}

			@Override
			public int getOverviewCount(Overview overview) {
				return -1;
			}
		});

		return widgetActions;
	}
}
