/*
 * Shows the future payments of one account as swipeable detail pages, one
 * FuturePaymentDetailsFragment per list item. The screen is launched in one of two ways. With a
 * list and a start position, it builds the pager at once. With a single entity key, it first loads
 * the account's payments through FuturePaymentDetailsWorker and shows only the matching one. Menu
 * actions go to the page now shown. That page reports its details back through setPaymentStatus,
 * which shows or hides the four menu items. A successful action reloads the list and returns to
 * the same page. Pay now may detour through a clearing-choice screen, whose result is routed back
 * to the current page.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import java.io.Serializable;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.accounttransaction.model.FuturePaymentClearingChoice;
import dk.daldelia.android.accounttransaction.model.FuturePaymentDetails;
import dk.daldelia.android.accounttransaction.model.FuturePaymentListItem;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

public class FuturePaymentDetailsActivity extends AbstractSignActivity
        implements FuturePaymentDetailsWorker.Callback, FuturePaymentDetailsFragment.Callback
{
    /**
     * Payment type String identifying the recurring payments.
     */
    public final static String PAYMENT_TYPE_RECURRING = "Recurring";

    /**
     * Request code for the clearing-choice screen; onActivityResult handles only results carrying
     * this code and passes every other result to the superclass.
     */
    private static final int REQ_CODE_SELECT_CLEARING_CHOICE = 1;

    /**
     * Fragment tag and extra/state keys, each prefixed with the class name so they cannot collide
     * with keys used by other screens.
     */
    private static final String DATA_DETAILS_WORKER = FuturePaymentDetailsActivity.class.getName() + ".detailsWorker";
    private static final String DATA_SELECTED_POS = FuturePaymentDetailsActivity.class.getName() + ".index";
    private static final String DATA_KEY_LIST = FuturePaymentDetailsActivity.class.getName() + ".keyList";
    private static final String DATA_ACCOUNT_NO = FuturePaymentDetailsActivity.class.getName() + ".accountNo";
    private static final String DATA_MENU_STOP_VISIBLE = FuturePaymentDetailsActivity.class.getName() + ".DataStopMenu";
    private static final String DATA_MENU_RESTORE_VISIBLE = FuturePaymentDetailsActivity.class.getName() + ".DataRestoreMenu";
    private static final String DATA_MENU_DELETE_VISIBLE = FuturePaymentDetailsActivity.class.getName() + ".DataDeleteMenu";
    private static final String DATA_MENU_PAYNOW_VISIBLE = FuturePaymentDetailsActivity.class.getName() + ".DataPayNowMenu";
    private static final String DATA_FUTURE_PAYMENT_ENTITY_KEY = FuturePaymentDetailsActivity.class.getName() + ".ENTITY_KEY";

    /**
     * Found or added in onCreate before anything else uses it; refresh and onResume dereference it
     * without a null check.
     */
    private FuturePaymentDetailsWorker worker;
    /**
     * Stays null on an entity-key launch until futurePaymentsLoaded builds the pager; it is
     * replaced on every reload.
     */
    private FuturePaymentPagerAdapter adapter;
    private MenuItem menuItemDelete = null;
    private MenuItem menuItemStop = null;
    private MenuItem menuItemRestore = null;
    private MenuItem menuItemPayNow = null;

    /**
     * Wanted visibility of the four menu items, restored from saved state and applied when the
     * menu is inflated. They default to false, so on a fresh start all four stay hidden until a
     * page reports its status.
     */
    private boolean menuItemStopVisibility;
    private boolean menuItemRestoreVisibility;
    private boolean menuItemDeleteVisibility;
    private boolean menuItemPayNowVisibility;

    /**
     * A clearing choice that came back before the current page existed, after the screen was
     * recreated; setPaymentStatus pays it once that page shows its details.
     */
    private FuturePaymentClearingChoice pendingClearingChoice;

    @Override
    protected AbstractTaskActivity.PagerType getPagerType()
    {
        return AbstractTaskActivity.PagerType.LineIndicator;
    }

    @Override
    protected int getTitleId()
    {
        return R.string.futurePaymentDetails_title;
    }

    /**
     * current is the index into list that the pager opens on; the array travels as a Serializable
     * extra.
     */
    public static Intent getLauncherIntent(Context context,int current, String accountNo, FuturePaymentListItem[] list)
    {
        Intent launcher = new Intent(context, FuturePaymentDetailsActivity.class);
        launcher.putExtra(DATA_SELECTED_POS, current);
        launcher.putExtra(DATA_ACCOUNT_NO, accountNo);
        launcher.putExtra(DATA_KEY_LIST, list);

        return launcher;
    }

    /**
     * The account number is read from the key's accountId entry so refresh can load that account's
     * payments. The whole key is kept so futurePaymentsLoaded can pick the matching item.
     */
    public static Intent getLauncherIntent(Context context, EntityKey key)
    {
        Intent launcher = new Intent(context, FuturePaymentDetailsActivity.class);
        launcher.putExtra(DATA_ACCOUNT_NO, (String) key.get("accountId"));
        launcher.putExtra(DATA_FUTURE_PAYMENT_ENTITY_KEY, key);

        return launcher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Looks the worker up by tag first, so a recreated activity reuses the existing worker
        // instead of adding a second one.
        worker = (FuturePaymentDetailsWorker) getSupportFragmentManager().findFragmentByTag(DATA_DETAILS_WORKER);
        if (worker == null) {
            worker = new FuturePaymentDetailsWorker();
            getSupportFragmentManager().beginTransaction().add(worker, DATA_DETAILS_WORKER).commit();
        }

        // Keys missing from the bundle read as false, so an item whose state was not saved comes
        // back hidden.
        if (savedInstanceState != null) {
            menuItemDeleteVisibility = savedInstanceState.getBoolean(DATA_MENU_DELETE_VISIBLE);
            menuItemRestoreVisibility = savedInstanceState.getBoolean(DATA_MENU_RESTORE_VISIBLE);
            menuItemStopVisibility = savedInstanceState.getBoolean(DATA_MENU_STOP_VISIBLE);
            menuItemPayNowVisibility = savedInstanceState.getBoolean(DATA_MENU_PAYNOW_VISIBLE);
        }

        final ViewPager viewPager = getViewPager();


        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey(DATA_FUTURE_PAYMENT_ENTITY_KEY))
        {
            // opened for a single payment by its entity key: load the payments first
            refresh();
        }
        else
        {
            // List launch: the position defaults to 0, and MobilebankApplication.getArray turns
            // the serialized extra into a typed array for the adapter.
            int currentPosition = getIntent().getIntExtra(DATA_SELECTED_POS, 0);
            Serializable list = getIntent().getSerializableExtra(DATA_KEY_LIST);
            FuturePaymentListItem[] futurePaymentList = MobilebankApplication.getArray(list, FuturePaymentListItem.class);
            viewPager.setAdapter(adapter = new FuturePaymentPagerAdapter(futurePaymentList));
            viewPager.setCurrentItem(currentPosition);
            // The line indicator is bound to the same pager and starts at the same page.
            getLinePageIndicator().setViewPager(viewPager, currentPosition);
        }
    }

    /**
     * Applies the stored flags. The null checks cover calls made before onCreateOptionsMenu has
     * found the items.
     */
    private void updateMenuItems()
    {
        if (menuItemDelete != null)
            menuItemDelete.setVisible(menuItemDeleteVisibility);

        if (menuItemStop != null)
            menuItemStop.setVisible(menuItemStopVisibility);

        if (menuItemRestore != null)
            menuItemRestore.setVisible(menuItemRestoreVisibility);

        if (menuItemPayNow != null)
            menuItemPayNow.setVisible(menuItemPayNowVisibility);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (worker.isRunning()) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.futurepayment_details_menu, menu);

        // Cached so setPaymentStatus and onSaveInstanceState can change or read the items later
        // without the Menu.
        menuItemDelete = menu.findItem(R.id.action_delete);
        menuItemStop = menu.findItem(R.id.action_stop);
        menuItemRestore = menu.findItem(R.id.action_restore);
        menuItemPayNow = menu.findItem(R.id.action_paynow);

        updateMenuItems();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each action is handed to the fragment of the page now shown, which runs the request and
        // calls actionExecuted when it ends.
        final int itemId = item.getItemId();
        if (itemId == R.id.action_stop) {
            adapter.getCurrentFragment().stopFuturePayment();
            return true;
        }

        if (itemId == R.id.action_delete) {
            adapter.getCurrentFragment().deleteFuturePayment();
            return true;
        }

        if (itemId == R.id.action_restore) {
            adapter.getCurrentFragment().restoreFuturePayment();
            return true;
        }

        if (itemId == R.id.action_paynow) {
            // null means no clearing choice yet: the fragment either pays with Standard or loads
            // the choices and may open the chooser.
            adapter.getCurrentFragment().payFuturePayment(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the items' actual visibility, which setPaymentStatus may have changed, rather than
        // the flag fields. Items not yet inflated are skipped, and onCreate then reads their
        // missing keys as false.
        if (menuItemStop != null) {
            outState.putBoolean(DATA_MENU_STOP_VISIBLE, menuItemStop.isVisible());
        }

        if (menuItemRestore != null) {
            outState.putBoolean(DATA_MENU_RESTORE_VISIBLE, menuItemRestore.isVisible());
        }

        if (menuItemDelete != null) {
            outState.putBoolean(DATA_MENU_DELETE_VISIBLE, menuItemDelete.isVisible());
        }

        if (menuItemPayNow != null) {
            outState.putBoolean(DATA_MENU_PAYNOW_VISIBLE, menuItemPayNow.isVisible());
        }
    }

    /**
     * Rebuilds the pager from a fresh adapter and reopens the position stored in the intent.
     * Example: an action succeeds on page 3, actionExecuted stores 3, the list reloads, and the
     * pager opens on page 3 again.
     */
    private void refresh_view(final FuturePaymentListItem[] futurePaymentList)
    {
        adapter = new FuturePaymentPagerAdapter(futurePaymentList);
        getViewPager().setAdapter(adapter);
        int currentPosition = getIntent().getIntExtra(DATA_SELECTED_POS, 0);
        final ViewPager viewPager = getViewPager();
        viewPager.setCurrentItem(currentPosition);
        getLinePageIndicator().setViewPager(viewPager, currentPosition);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Handles only a confirmed choice from this screen's chooser; a cancelled chooser or any
        // other request goes to the superclass.
        if ((requestCode == REQ_CODE_SELECT_CLEARING_CHOICE) && (resultCode == RESULT_OK) && (data != null)) {
            final FuturePaymentClearingChoice clearingChoice = (FuturePaymentClearingChoice) data.getSerializableExtra(FuturePaymentClearingChoiceActivity.DATA_CLEARING_CHOICE);
            // After recreation the adapter or its current fragment may not exist yet. The choice
            // is then parked until that page reports its details through setPaymentStatus.
            if (adapter == null || adapter.getCurrentFragment() == null) {
                pendingClearingChoice = clearingChoice;
            } else {
                adapter.getCurrentFragment().payFuturePayment(clearingChoice);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A failed action does nothing here. After a success, the optional message is shown, the
     * current page is remembered and the list reloads.
     */
    @Override
    public void actionExecuted(final boolean success, final String message)
    {
        if (success)
        {
            if (!TextUtils.isEmpty(message)) {
                DefaultToast.showLongToast(message);
            }
            // Written into the launching intent because refresh_view reads the position from there
            // once the reload finishes.
            getIntent().putExtra(DATA_SELECTED_POS, getViewPager().getCurrentItem());
            refresh();
        }
    }

    /**
     * Opens the chooser for a result; the picked choice comes back through onActivityResult.
     */
    @Override
    public void showClearingChoice(FuturePaymentClearingChoice[] clearingChoices)
    {
        startActivityForResult(FuturePaymentClearingChoiceActivity.getLauncherIntent(getMobilbankApplication(), clearingChoices), REQ_CODE_SELECT_CLEARING_CHOICE);
    }

    /**
     * Ignored while a load is in progress. Swiping is turned off until futurePaymentsLoaded turns
     * it back on.
     */
    private void refresh()
    {
        if (worker.isRunning()) {
            return;
        }
        showProgressIndicator();
        getViewPager().setScrollable(false);
        worker.getFuturePayments(getAccountNumber());
    }

    @Override
    public void futurePaymentsLoaded(FuturePaymentListItem[] futurePaymentList)
    {
        hideProgressIndicator();
        getViewPager().setScrollable(true);

        // The worker also delivers an empty array when the load fails, so an empty account and a
        // failed load both close the screen.
        if (futurePaymentList.length == 0) {
            finish();
            return;
        }

        // Only the item whose entity key equals the one in the intent is shown, as a one-item list
        // at position 0. If none matches, the payment is gone and the screen closes as for an
        // empty list.
        if(isFuturePaymentDetailsEntityKey())
        {
            Object key = getFuturePaymentDetailsEntityKey();

            for(FuturePaymentListItem item: futurePaymentList)
            {
                if(item.getEntityKey().equals(key))
                {
                    refresh_view(new FuturePaymentListItem[] {item});
                    return;
                }
            }
            finish();
        }
        else
        {
            // Kept in the launching intent too, so a recreated screen builds its pager from this
            // list and not from the one it was launched with.
            getIntent().putExtra(DATA_KEY_LIST, futurePaymentList);
            refresh_view(futurePaymentList);
        }
    }

    /**
     * The account whose payments the worker loads, taken from either kind of launch intent.
     */
    private String getAccountNumber()
    {
        return getIntent().getStringExtra(DATA_ACCOUNT_NO);
    }

    /**
     * Called by the page fragment when its details load while it is visible, or when it becomes
     * visible with details already loaded. Each item's visibility follows the matching flag in the
     * details. A null details argument changes nothing.
     */
    @Override
    public void setPaymentStatus(FuturePaymentDetails details) {
        if (menuItemStop != null
                && details != null)
        {

            menuItemStop.setVisible(details.isStoppable());
        }
        if (menuItemDelete != null
                && details != null)
        {
            menuItemDelete.setVisible(details.isDeletable());
        }
        if (menuItemRestore != null
                && details != null)
        {
            menuItemRestore.setVisible(details.isResumable());
        }
        if (menuItemPayNow != null
                && details != null)
        {
            menuItemPayNow.setVisible(details.isPayNowAvailable());
        }
        if (pendingClearingChoice != null
                && details != null)
        {
            // The pending choice is cleared before paying, so a later status report from the same
            // or another page cannot pay it a second time.
            final FuturePaymentClearingChoice clearingChoice = pendingClearingChoice;
            pendingClearingChoice = null;
            adapter.getCurrentFragment().payFuturePayment(clearingChoice);
        }
    }

    /**
     * True only for a launch through the entity-key overload of getLauncherIntent.
     */
    private boolean isFuturePaymentDetailsEntityKey()
    {
        return getIntent().getExtras() != null
                && getIntent().getExtras().containsKey(DATA_FUTURE_PAYMENT_ENTITY_KEY);
    }

    private Object getFuturePaymentDetailsEntityKey()
    {
        return getIntent().getSerializableExtra(DATA_FUTURE_PAYMENT_ENTITY_KEY);
    }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp()
    {
        return true;
    }

    @Override
    protected boolean isSecure()
    {
        return true;
    }

    /**
     * Builds one details fragment per list item. The array is fixed for the adapter's life, so a
     * reload swaps in a whole new adapter.
     */
    private class FuturePaymentPagerAdapter extends MobilbankFragmentStatePagerAdapter<FuturePaymentDetailsFragment>
    {
        private FuturePaymentListItem[] futurePaymentList;

        public FuturePaymentPagerAdapter(FuturePaymentListItem[] futurePaymentList) {
            super(getSupportFragmentManager());
            this.futurePaymentList = futurePaymentList;
        }

        @Override
        public FuturePaymentDetailsFragment getItem(final int position) {
            // Each page gets only its list item as an argument; the fragment loads the full
            // details itself.
            return FuturePaymentDetailsFragment.newInstance(futurePaymentList[position]);
        }

        @Override
        public int getCount() {
            return futurePaymentList.length;
        }

        FuturePaymentDetailsFragment getCurrentFragment()
        {
            // Asks the base adapter for the fragment registered at the pager's current index; this
            // can be null, as onActivityResult checks.
            return getRegisteredFragment(getViewPager().getCurrentItem());
        }
    }
}
