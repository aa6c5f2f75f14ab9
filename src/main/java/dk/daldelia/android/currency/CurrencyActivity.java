/*
 * Hosts two pages in a ViewPager with a line indicator: page 0 is the converter and page 1 the
 * currency list. The title and the two action-bar items follow the current page, and each item
 * jumps to the other page. An optional target currency from the launch intent is handed to the
 * converter, where it overrides the saved target. Refresh requests go to the fragment on the
 * current page, and favorite changes reported by the list reload the converter's currencies.
 */
package dk.daldelia.android.currency;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.Refreshable;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.MobilbankFragmentPagerAdapter;

public class CurrencyActivity extends AbstractTaskActivity implements Refreshable, ListFragment.Callback {

    /**
     * Intent extra with the target currency. It is absent when the no-argument launcher is used,
     * which leaves toCurrency null.
     */
    private static final String PARAM_TO_CURRENCY = CurrencyActivity.class.getName() + "PARAM_TO_CURRENCY";

    private CurrencyFragmentsAdapter adapter;

    private String toCurrency;

    @Override
    protected PagerType getPagerType() {
        return PagerType.LineIndicator;
    }

    public static Intent getLauncherIntent(Context context, String toCurrency) {
        Intent intent = new Intent(context, CurrencyActivity.class);
        intent.putExtra(PARAM_TO_CURRENCY, toCurrency);
        return intent;
    }
    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, CurrencyActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewPager viewPager = getViewPager();
        // The adapter is kept in a field because refresh and getConverterFragment look up its
        // registered fragments.
        viewPager.setAdapter(adapter = new CurrencyFragmentsAdapter());

        getLinePageIndicator().setViewPager(viewPager);

        // Keeps the title in step with the selected page. The statement after this listener sets
        // the title for the page shown at creation.
        getLinePageIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int pos) {
            }

            public void onPageScrolled(int position, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                setTitle(adapter.getPageTitle(position));
            }
        });
        setTitle(adapter.getPageTitle(getViewPager().getCurrentItem()));
        toCurrency = getIntent().getStringExtra(PARAM_TO_CURRENCY);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.currency_menu, menu1);
        final ViewPager viewPager = getViewPager();
        // Each item is visible only on the page it does not lead to: the converter item on page 1
        // and the list item on page 0.
        final int item = viewPager.getCurrentItem();

        final MenuItem itemConverter = menu1.findItem(R.id.action_show_converter);
        itemConverter.setVisible(item == 1);

        final MenuItem itemList = menu1.findItem(R.id.action_show_currency_list);
        itemList.setVisible(item == 0);

        // Choosing an item swaps the two items' visibility and moves the pager. Returning false
        // lets normal menu handling continue.
        itemConverter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                item.setVisible(false);
                itemList.setVisible(true);
                viewPager.setCurrentItem(0);
                return false;
            }
        });

        itemList.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                item.setVisible(false);
                itemConverter.setVisible(true);
                viewPager.setCurrentItem(1);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu1);
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean closeOnError() {
        return true;
    }

    @Override
    protected int getTitleId() {
        return 0;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    protected final boolean showActionbarUp() {
        return true;
    }

    private class CurrencyFragmentsAdapter extends MobilbankFragmentPagerAdapter<Fragment> {

        public CurrencyFragmentsAdapter() {
            super(getSupportFragmentManager());
        }


        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // The flag is true only when toCurrency came from the intent, so only an
                    // explicit target overrides the saved preference. Otherwise the configured
                    // default target is passed as the fallback.
                    return ConverterFragment.newInstance(
                        MobilebankConfiguration.getInstance().getCurrency().name(),
                        toCurrency != null ? toCurrency : MobilebankConfiguration.getInstance().getDefaultToCurrencyConverterCountryCode().name(),
                        toCurrency != null );
                case 1:
                    return ListFragment.newInstance();
                default:
                    // Rejects any position other than 0 or 1, matching getCount.
                    throw new IllegalStateException("Unknown page at position " + position);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch(position) {
                case 0:
                    return getResources().getString(R.string.currencyConverter_converter_title);
                case 1:
                    return getResources().getString(R.string.currencyConverter_selectCurrency_title);
                default:
                    return "";
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

    /**
     * The fragment on the current page must implement Refreshable, or the cast fails.
     */
    @Override
    public void refresh() {
        ((Refreshable)adapter.getRegisteredFragment(getViewPager().getCurrentItem())).refresh();
    }

    /**
     * Called by ListFragment when favorites change. The converter reloads its filtered list
     * without forcing a fetch.
     */
    @Override
    public void onFavoritesChanged() {
        getConverterFragment().favoritesChanged();
    }

    private ConverterFragment getConverterFragment() {
        // Page 0 holds the converter, as getItem builds it there.
        return (ConverterFragment) adapter.getRegisteredFragment(0);
    }

}
