/*
 * Hosts the recategorization fragment for a single transaction, which it builds from the
 * transaction key, text, category name and subcategory name carried in the launcher intent. The
 * fragment reports back through the Callback methods. Picking a subcategory shows or hides the
 * save menu item, and the save item tells the fragment to send the update. Once the fragment
 * confirms the update, the activity returns the updated item as an OK result and finishes. The
 * save item's visibility is kept in a field because a selection can be reported before the options
 * menu exists.
 */
package dk.daldelia.android.accounttransaction.spendingoverview.recategorization;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

import java.util.HashMap;

public class SpendingOverviewRecategorizationListActivity extends AbstractTaskActivity implements SpendingOverviewRecategorizationListFragment.Callback{
    /**
     * Each extra key is prefixed with the class name so it cannot clash with other extras in the
     * same intent.
     */
    private static final String DATA_TRANSACTION_CATEGORY_NAME = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_TRANSACTION_CATEGORY_NAME";
    private static final String DATA_TRANSACTION_SUBCATEGORY_NAME = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_TRANSACTION_SUBCATEGORY_NAME";
    private static final String DATA_TRANSACTION_ENTITYKEY = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_TRANSACTION_ENTITYKEY";
    private static final String DATA_TRANSACTION_TEXT = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_TRANSACTION_TEXT";

    public static final int REQUEST_CODE_RECATEGORIZATION = 445;
    private static final String TAG_RECATEGORIZATION_FRAGMENT = SpendingOverviewRecategorizationListFragment.class.getName() + "TAG_RECATEGORIZATION_FRAGMENT";
    private static final String DATA_RECATEGORIZATION = SpendingOverviewRecategorizationListFragment.class.getName() + "DATA_RECATEGORIZATION";

    private MenuItem menuItemSave;
    /**
     * Holds the wanted visibility apart from the menu item so a value set before the menu is
     * created is not lost.
     */
    private boolean menuItemSaveVisible;


    /**
     * Writes the four values that the private getters below read back, so the activity expects to
     * be started with an intent built here.
     */
    public static Intent getLauncherIntent(Context context, HashMap key, String transactionText, String transactionCategoryName, String transactionSubcategoryname) {
        Intent intent = new Intent(context, SpendingOverviewRecategorizationListActivity.class);
        intent.putExtra(DATA_TRANSACTION_ENTITYKEY, key);
        intent.putExtra(DATA_TRANSACTION_TEXT, transactionText);
        intent.putExtra(DATA_TRANSACTION_CATEGORY_NAME, transactionCategoryName);
        intent.putExtra(DATA_TRANSACTION_SUBCATEGORY_NAME, transactionSubcategoryname);
        return intent;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds the fragment only on first creation, because on recreation the fragment manager
        // restores the tagged fragment and adding it again would make a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(
                            getMainContentFrameResourceId(),
                            SpendingOverviewRecategorizationListFragment.newInstance(getDataTransactionEntitykey(), getTransactionText(), getTransactionCategory(), getTransactionSubCategory()),
                            TAG_RECATEGORIZATION_FRAGMENT
                    )
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.spending_overview_changecategory_menu, menu);
        menuItemSave = menu.findItem(R.id.action_save_recategorization);
        // Applies the visibility already chosen by onSubCategorySelected, which may have run
        // before the menu was inflated.
        menuItemSave.setVisible(menuItemSaveVisible);
        menuItemSave.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                getFragment().updateTransactionSubCategory();
                // Returning false leaves the click unconsumed, so normal menu item handling still
                // runs after the update is started.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private SpendingOverviewRecategorizationListFragment getFragment(){
        // Finds the fragment by the same tag it was added under in onCreate.
        return (SpendingOverviewRecategorizationListFragment)getSupportFragmentManager().findFragmentByTag(TAG_RECATEGORIZATION_FRAGMENT);
    }

    @Override
    public void onSubCategorySelected(int selectedSubCategoryId, int originalTransactionSubCategoryId) {
        // Save is shown only when the choice differs from the transaction's current subcategory:
        // for example, selected 15 and original 12 shows it, while selected 12 and original 12
        // hides it.
        menuItemSaveVisible = selectedSubCategoryId != originalTransactionSubCategoryId;

        // The menu item is null until onCreateOptionsMenu has run, so only the field is updated in
        // that case.
        if(menuItemSave != null) {
            menuItemSave.setVisible(menuItemSaveVisible);
        }
    }

    @Override
    public void onSubCategoryUpdated(SpendingOverviewRecategorizationItemViewModel data) {

        Intent intent = new Intent();
        // The item is passed as a Serializable extra under the fragment-prefixed key, and finish
        // then returns it to the launching screen.
        intent.putExtra(DATA_RECATEGORIZATION, data);
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void enableAllMenuItems(boolean enableAllMenuItems) {
        // Forwards to the base class's enableMenuItems, so the fragment can lock the menu while
        // work is in progress.
        enableMenuItems(enableAllMenuItems);
    }

    private HashMap getDataTransactionEntitykey(){
        return (HashMap)getIntent().getExtras().getSerializable(DATA_TRANSACTION_ENTITYKEY);
    }

    private String getTransactionText(){
        return getIntent().getExtras().getString(DATA_TRANSACTION_TEXT);
    }

    private String getTransactionCategory() {
        return getIntent().getExtras().getString(DATA_TRANSACTION_CATEGORY_NAME);
    }

    private String getTransactionSubCategory() {
        return getIntent().getExtras().getString(DATA_TRANSACTION_SUBCATEGORY_NAME);
    }
}
