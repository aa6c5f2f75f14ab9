/*
 * Shows a swipeable pager with one transaction list per subcategory for a single interval, built
 * from the subcategory array and interval key passed in the launcher intent. onCreate reads the
 * intent extras, lets saved state replace them on recreation, hands the array to the adapter and
 * only then selects the starting page. The activity subscribes to SpendingOverviewService
 * category-change callbacks in onCreate and unsubscribes in onDestroy. List fragments report
 * tapped transactions back here, and the list travels to the details screen as a session attribute
 * rather than as an intent extra.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.SessionKey;
import dk.daldelia.android.accounttransaction.AccountMovementActivity;
import dk.daldelia.android.accounttransaction.MovementDetailsActivity;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.SubCategory;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

import java.util.HashMap;

public class SpendingOverviewMovementActivity extends AbstractTaskActivity implements SpendingOverviewMovementListFragment.Callback, SpendingOverviewService.Callback {

    private static final String EXTRAS_SUBCATEGORY_LIST = AccountMovementActivity.class.getSimpleName() + ".EXTRAS_TRANSACTION_LIST";
    private static final String EXTRAS_INTERVAL_ENTITYKEY = AccountMovementActivity.class.getSimpleName() + ".EXTRAS_INTERVAL_ENTITYKEY";
    private static final String DATA_SUBCATEGORY_LIST = AccountMovementActivity.class.getSimpleName() + ".DATA_SUBCATEGORY_LIST";
    private static final String DATA_INTERVAL_ENTITYKEY = AccountMovementActivity.class.getSimpleName() + ".DATA_INTERVAL_ENTITYKEY";
    /**
     * This one key is used both for the launch extra in getLauncherIntent and for the saved pager
     * index in onSaveInstanceState.
     */
    private static final String DATA_VIEWPAGER_CURRENT_ITEM = AccountMovementActivity.class.getSimpleName() + ".DATA_VIEWPAGER_INDEX";

    private SubCategoryAdapter adapter;
    private SubCategory[] subCategories;
    /**
     * Starts as an empty key so onCreate can copy the launch entries into it; a restored instance
     * replaces the whole object.
     */
    private EntityKey intervalEntityKey = new EntityKey();

    /**
     * Create a launcher intent for the Spending Overview Movement Activity.
     *
     * @param context     the context to launch from
     * @param subCategories     the subcategories
     * @param entityKey the interval entity key
     * @param currentItem the selected subcategory to show first
     * @return an intent that can launch this activity if started
     */
    public static Intent getLauncherIntent(Context context, SubCategory[] subCategories, EntityKey entityKey, int currentItem) {
        Intent intent = new Intent(context, SpendingOverviewMovementActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRAS_SUBCATEGORY_LIST, subCategories);
        extras.putSerializable(EXTRAS_INTERVAL_ENTITYKEY, entityKey);
        extras.putInt(DATA_VIEWPAGER_CURRENT_ITEM, currentItem);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subCategories = MobilebankApplication.getArray(getIntent().getSerializableExtra(EXTRAS_SUBCATEGORY_LIST), SubCategory.class);
        // The extra is cast to a String map and its entries are copied into the field's existing
        // EntityKey instead of being cast to EntityKey directly.
        HashMap<String, String> keyMap = (HashMap<String, String>) getIntent().getSerializableExtra(EXTRAS_INTERVAL_ENTITYKEY);
        intervalEntityKey.putAll(keyMap);

        if (adapter == null) {
            // getItem reads the activity's intervalEntityKey only when a page is built, so a key
            // restored further down is still the one that reaches new fragments.
            adapter = new SubCategoryAdapter();
        }
        getViewPager().setAdapter(adapter);
        getLinePageIndicator().setViewPager(getViewPager());

        // This is the launch index; when the activity is recreated, the saved page index replaces
        // it, so a user left on page 3 returns to page 3.
        int currentIndex = getIntent().getExtras().getInt(DATA_VIEWPAGER_CURRENT_ITEM);
        if (savedInstanceState != null) {
            subCategories = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_SUBCATEGORY_LIST), SubCategory.class);
            intervalEntityKey = (EntityKey) savedInstanceState.getSerializable(DATA_INTERVAL_ENTITYKEY);
            currentIndex = savedInstanceState.getInt(DATA_VIEWPAGER_CURRENT_ITEM);
        }
        // Runs after any restore so the adapter and line indicator count the final array.
        adapter.setSubCategories(subCategories);
        // Selected only after the adapter holds the array, so the target page exists when it is
        // chosen.
        getViewPager().setCurrentItem(currentIndex);

        // Paired with the unregister in onDestroy so the service drops this activity once it is
        // gone.
        SpendingOverviewService.registerCategoryChanged(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(DATA_SUBCATEGORY_LIST, subCategories);
        outState.putSerializable(DATA_INTERVAL_ENTITYKEY, intervalEntityKey);
        outState.putInt(DATA_VIEWPAGER_CURRENT_ITEM, getViewPager().getCurrentItem());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SpendingOverviewService.unregisterCategoryChanged(this);
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.LineIndicator;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected int getTitleId() {
        return R.string.spendingoverview_header_label;
    }

    @Override
    public void onTransactionSelected(int pos, Transaction[] transactions) {
        // The list goes into the session, and the intent carries only the tapped position into
        // that list.
        MobilebankApplication.setAttribute(SessionKey.CURRENT_TRANSACTION_LIST, transactions);

        startActivity(MovementDetailsActivity.getLauncherIntent(this, pos, true, true));
    }

    @Override
    public void onCategoryChanged() {
        // Only the visible page is cleared; setting null makes that fragment's isLoaded report
        // false, while other pages keep their data.
        adapter.getRegisteredFragment(getViewPager().getCurrentItem()).setTransactions(null);
    }

    @Override
    public void onReset() {

    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Reports the service as available for any configuration.
        return true;
    }

    /**
     * Builds one list fragment per subcategory, each one given the activity's shared interval key.
     */
    private class SubCategoryAdapter extends MobilbankFragmentStatePagerAdapter<SpendingOverviewMovementListFragment> {

        private SubCategory[] subCategories;

        public SubCategoryAdapter() {
            super(getSupportFragmentManager());
        }

        public void setSubCategories(SubCategory[] subCategories) {
            this.subCategories = subCategories;
            notifyDataSetChanged();
            // The indicator is notified as well so its page marks match the new count.
            getLinePageIndicator().notifyDataSetChanged();
        }

        @Override
        public SpendingOverviewMovementListFragment getItem(int position) {
            // position must be below getCount, which means below the array length.
            return SpendingOverviewMovementListFragment.newInstance(subCategories[position], intervalEntityKey);
        }

        @Override
        public int getCount() {
            // A null array gives an empty pager instead of failing.
            return subCategories == null ? 0 : subCategories.length;
        }

    }
}
