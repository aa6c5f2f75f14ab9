package dk.daldelia.android.accounttransaction.spendingoverview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.IntervalPickerDialogFragment;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.Category;
import dk.daldelia.android.accounttransaction.model.IntervalPickerAction;
import dk.daldelia.android.accounttransaction.model.Perspective;
import dk.daldelia.android.accounttransaction.model.SpendingOverview;
import dk.daldelia.android.accounttransaction.model.SubCategory;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.accounttransaction.spendingoverview.availableaccounts.AvailableAccountListDialogFragment;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.login.ServiceConfiguration;

import java.util.ArrayList;

/**
 * Displays a {@link dk.daldelia.android.accounttransaction.spendingoverview.SpendingOverviewChartFragment} together with
 * a {@link SpendingOverviewListFragment} of the categories.
 *
 */
public class SpendingOverviewActivity extends AbstractTaskActivity implements SpendingOverviewWorker.Callback, SpendingOverviewListFragment.Callback, SpendingOverviewChartFragment.Callback, IntervalPickerDialogFragment.IntervalPickerDialogListener, SpendingOverviewService.Callback, AvailableAccountListDialogFragment.Callback
{

    /**
     * Request code for opening this activity for result. Returns the perspectiveIndex on user backpressed.
     *
     */
    public static final int REQUEST_CODE_SPENDINGOVERVIEW = 777;

    /**
     * Every fragment tag and bundle key is prefixed with the class name, so they stay distinct
     * from other keys in the same FragmentManager or Bundle.
     */
    private static final String TAG_SPENDING_WORKER = SpendingOverviewActivity.class.getName() + "TAG_SPENDING_WORKER";
    private static final String TAG_SPENDING_FRAGMENT = SpendingOverviewActivity.class.getName() + "TAG_SPENDING_FRAGMENT";
    private static final String TAG_SPENDINGLIST_FRAGMENT = SpendingOverviewActivity.class.getName() + "TAG_SPENDINGLIST_FRAGMENT";
    private static final String TAG_INTERVALPICKER_DIALOG = SpendingOverviewActivity.class.getName() + "TAG_INTERVALPICKER_DIALOG";
    private static final String TAG_AVAILABILE_ACCOUNTS_DIALOG = SpendingOverviewActivity.class.getName() + "TAG_AVAILABILE_ACCOUNTS_DIALOG";

    private static final String DATA_SPENDING_INTERVAL = SpendingOverviewActivity.class.getName() + "DATA_SPENDING_INTERVAL";
    private static final String DATA_INTERVAL_LABELS = SpendingOverviewActivity.class.getName() + "DATA_INTERVAL_LABELS";
    private static final String DATA_SPENDING_OVERVIEW = SpendingOverviewActivity.class.getName() + "DATA_SPENDING_OVERVIEW";
    private static final String DATA_AVAILABLE_ACCOUNTS = SpendingOverviewActivity.class.getName() + "DATA_AVAILABLE_ACCOUNTS";
    /**
     * This key is public because callers read it from the result of onBackPressed and pass the
     * value back through getLauncherIntent.
     */
    public static final String DATA_PERSPECTIVE_INDEX = SpendingOverviewActivity.class.getName() + "DATA_PERSPECTIVE_INDEX";

    // Chart part of the screen
    private SpendingOverviewChartFragment mSpendingOverviewChartFragment;
    // List of categories below the chart
    private SpendingOverviewListFragment mSpendingOverviewListFragment;
    // Caches the interval labels
    private String[] mIntervalPickerActionLabelList;
    // Caches only selected index
    private int mCurrentIntervalIndex = -1;
    // Caches only selected index
    private int mCurrentPerspectiveIndex;
    // Caches spending overview data!
    private SpendingOverview mSpendingOverviewData;
    // Caches the available accounts
    private Account[] mAvailableAccountsData;
    // Hidden while a request is running
    private View mPickerContainer;

    /**
     * Get Intent to start this activity from another activity
     *
     * @param context A context
     * @return An intent that starts the account transaction spending overview activity
     */
    public static Intent getLauncherIntent(Context context)
    {
        return new Intent(context, SpendingOverviewActivity.class);
    }

    /**
     * Get Intent to start this activity from another activity
     *
     * @param context          A context
     * @param perspectiveIndex Index of the perspective to show
     * @param spendingOverview Spending overview already loaded
     * @return An intent that starts the account transaction spending overview activity
     */
    public static Intent getLauncherIntent(Context context, int perspectiveIndex, SpendingOverview spendingOverview)
    {
        Intent returnIntent = new Intent(context, SpendingOverviewActivity.class);
        returnIntent.putExtra(DATA_PERSPECTIVE_INDEX, perspectiveIndex);
        returnIntent.putExtra(DATA_SPENDING_OVERVIEW, spendingOverview);
        return returnIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Listen for category changes
        SpendingOverviewService.registerCategoryChanged(this);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // When the launcher intent has no index, as with getLauncherIntent(Context), the
        // perspective index is 1.
        mCurrentPerspectiveIndex = getIntent().getIntExtra(DATA_PERSPECTIVE_INDEX, 1);

        // Spending overview passed in by the launcher intent
        mSpendingOverviewData = (SpendingOverview) getIntent().getSerializableExtra(DATA_SPENDING_OVERVIEW);
        // With no overview passed in, the interval index stays -1. refreshSpendingOverview and
        // onSpendingOverviewSuccess treat -1 as "not yet known from the server".
        if (mSpendingOverviewData != null)
        {
            mCurrentIntervalIndex = mSpendingOverviewData.getIndexOfDefaultInterval();
        }

        // ROTATION OR DESTROY: see also onSaveIntanceState
        if (savedInstanceState != null)
        {
            // Saved state is read after the intent, so after rotation the last interval,
            // perspective and data replace whatever the launcher intent carried.
            mCurrentIntervalIndex = savedInstanceState.getInt(DATA_SPENDING_INTERVAL);
            mIntervalPickerActionLabelList = savedInstanceState.getStringArray(DATA_INTERVAL_LABELS);
            mCurrentPerspectiveIndex = savedInstanceState.getInt(DATA_PERSPECTIVE_INDEX);
            mSpendingOverviewData = (SpendingOverview) savedInstanceState.getSerializable(DATA_SPENDING_OVERVIEW);
            mAvailableAccountsData = (Account[])savedInstanceState.getSerializable(DATA_AVAILABLE_ACCOUNTS);
        }

        // ROTATION, SO FRAGMENTS ALREADY EXISTS
        mSpendingOverviewChartFragment = (SpendingOverviewChartFragment) fragmentManager.findFragmentByTag(TAG_SPENDING_FRAGMENT);
        // Both fragments are looked up by tag, so rotation reuses the instances the
        // FragmentManager restored instead of adding a second pair.
        mSpendingOverviewListFragment = (SpendingOverviewListFragment) fragmentManager.findFragmentByTag(TAG_SPENDINGLIST_FRAGMENT);

        // ONLY IN CASE INITIALLY
        if (mSpendingOverviewChartFragment == null && mSpendingOverviewListFragment == null)
        {
            // Chart: this is where the clicking of view pager takes place (and therefore a callback)
            mSpendingOverviewChartFragment = SpendingOverviewChartFragment.newInstance();
            // List
            mSpendingOverviewListFragment = SpendingOverviewListFragment.newInstance();

            // And add all fragments to activity
            fragmentManager.beginTransaction().add(R.id.spending_chart_placeholder, mSpendingOverviewChartFragment, TAG_SPENDING_FRAGMENT).commit();
            fragmentManager.beginTransaction().add(R.id.spending_overview_list_placeholder, mSpendingOverviewListFragment, TAG_SPENDINGLIST_FRAGMENT).commit();
        }

        // Add the Worker Fragment - this does all the work
        if (getWorker() == null)
        {
            // The worker is added only when no worker with this tag exists, so one restored after
            // rotation keeps any request it was running.
            getSupportFragmentManager().beginTransaction().add(SpendingOverviewWorker.newInstance(), TAG_SPENDING_WORKER).commit();
        }

        // NOW INITIALIZE:
        setupViews();
    }

    @Override
    protected int getMainLayoutResourceId()
    {
        return R.layout.spending_overview_activity;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // ALREADY AN ACTIVE REQUEST RUNNING
        if (getWorker().isRunning())
        {
            // A request started before rotation may still be running. The new views are put back
            // into the loading state until its callback arrives.
            prepareForProgressIndicator();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Every field restored in onCreate must be written here under the same key. A field
        // handled on only one side is lost on rotation.
        outState.putInt(DATA_PERSPECTIVE_INDEX, mCurrentPerspectiveIndex);
        outState.putInt(DATA_SPENDING_INTERVAL, mCurrentIntervalIndex);
        outState.putStringArray(DATA_INTERVAL_LABELS, mIntervalPickerActionLabelList);
        outState.putSerializable(DATA_SPENDING_OVERVIEW, mSpendingOverviewData);
        outState.putSerializable(DATA_AVAILABLE_ACCOUNTS, mAvailableAccountsData);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Do not respond anymore
        SpendingOverviewService.unregisterCategoryChanged(this);
    }

    @Override
    public void onBackPressed()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(DATA_PERSPECTIVE_INDEX, mCurrentPerspectiveIndex);
        // The perspective index is returned even with RESULT_CANCELED, so the caller can reopen on
        // the same perspective.
        setResult(RESULT_CANCELED, returnIntent);
        super.onBackPressed();
    }

    /**
     * Set up the views and click listeners.
     */
    private void setupViews()
    {
        // This container is hidden while a request is running
        mPickerContainer = findViewById(R.id.spending_picker_container);

        LinearLayout buttonPick = findViewById(R.id.spending_picker_container_left);
        buttonPick.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Start picker dialog
                showIntervalPickerDialog();
            }
        });
        // The same variable is reused for the right half, which opens the accounts dialog instead
        // of the interval picker.
        buttonPick = findViewById(R.id.spending_picker_container_right);
        buttonPick.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Start available accounts dialog
                showAvailableAccountsDialog();
            }
        });
    }

    private SpendingOverviewWorker getWorker()
    {
        // Returns null until the add transaction from onCreate has been executed, because commit()
        // only schedules it.
        return (SpendingOverviewWorker) getSupportFragmentManager().findFragmentByTag(TAG_SPENDING_WORKER);
    }

    /**
     * Downloads the spending overview for the default interval.
     */
    private void downloadSpendingOverviewDefault()
    {
        prepareForProgressIndicator();
        getWorker().getSpendingOverviewDefaultInterval();
    }

    private void downloadSpendingOverviewSpecificInterval(int spendingOverviewIntervalIndex)
    {
        prepareForProgressIndicator();
        // The key is read from the overview already held, so mSpendingOverviewData must be
        // non-null and the index must lie within its interval picker actions.
        final EntityKey selectedEntityKey = findIntervalEntityKeyForSelectedIntervalIndex(spendingOverviewIntervalIndex);
        getWorker().getSpendingOverviewSpecificInterval(mCurrentIntervalIndex, selectedEntityKey);
    }

    private void refreshSpendingOverview()
    {
        // -1 means no interval is known yet. The default call fills in the index in
        // onSpendingOverviewSuccess. This branch does not show the progress indicator itself.
        if (mCurrentIntervalIndex == -1)
        {
            // FIRST CALL FOR INTERVAL PICKER ACTION INDICES
            getWorker().getSpendingOverviewDefaultInterval();
        } else
        {
            downloadSpendingOverviewSpecificInterval(mCurrentIntervalIndex);
        }
    }

    // Callback from worker
    @Override
    public void onSpendingOverviewSuccess(SpendingOverview data)
    {
        mSpendingOverviewData = data;

        // The chart and list both read the field assigned above. The perspective index must be
        // below the number of perspectives in the new data.
        mSpendingOverviewChartFragment.setChartData(mSpendingOverviewData, mCurrentPerspectiveIndex);
        // Bottom part (list)
        mSpendingOverviewListFragment.setCategories(findCategoriesFromSelectedPerspectiveIndex());

        // First call: Need sync the first data with interval index from server
        if (mCurrentIntervalIndex == -1)
        {
            // Only the first response sets the interval. Later responses keep the index the user
            // picked.
            mCurrentIntervalIndex = mSpendingOverviewData.getIndexOfDefaultInterval();
        }
        // This must come after the sync above, because the label is looked up by
        // mCurrentIntervalIndex and -1 would throw.
        updateIntervalPickerLabel();

        // Let us first refresh the available accounts
        refreshAvailableAccounts();
    }

    private void refreshAvailableAccounts()
    {
        // The progress indicator raised for the overview stays up until onAvailableAccountsSuccess
        // removes it. The overview is shown only once the accounts have arrived.
        getWorker().getAvailableAccounts();
    }

    @Override
    public void onSpendingOverviewFailed()
    {
        hideProgressIndicator();
        // The list and pickers stay hidden as prepareForProgressIndicator left them. Only the
        // chart's retry is offered, and it leads to chartRetryClicked.
        mSpendingOverviewChartFragment.setupRetry();
    }

    @Override
    public void onAvailableAccountsSuccess(Account[] accounts)
    {
        // Bottom part should not be empty
        mSpendingOverviewListFragment.showListFragment(View.VISIBLE);

        // then show container and seperator
        mPickerContainer.setVisibility(View.VISIBLE);
        findViewById(R.id.spending_picker_seperator).setVisibility(View.VISIBLE);

        // This repeats the visibility changes above and also re-enables interaction and hides the
        // chart placeholder text.
        removeProgressIndicator();

        // Here we save available accounts, so to send back to dialog if needed
        mAvailableAccountsData = accounts;

        // So first set label in header
        TextView label = findViewById(R.id.spending_account_picker_label);
        // getAvailableAccountsHeader reads mAvailableAccountsData, so the assignment above must
        // come first.
        label.setText(getAvailableAccountsHeader());

        // If no available accounts, show dialog fragment so one account can be chosen
        ArrayList<Account> availableAccounts = SpendingOverviewHelper.getAvailableAccounts(mAvailableAccountsData);
        // With no account selected, the interval picker stays disabled until the next
        // updateIntervalPickerLabel. Cancelling the dialog finishes the activity through
        // onAvailableAccountsDialogCancel.
        if (availableAccounts.size() == 0)
        {
            //Disable interval picker, and show dialog
            final LinearLayout leftPickerContainer = findViewById(R.id.spending_picker_container_left);
            leftPickerContainer.setEnabled(false);
            showAvailableAccountsDialog();
        }
    }

    @Override
    public void onCategorySelected(int index)
    {
        // Will highlight chart
        mSpendingOverviewChartFragment.setSelectedPieSliceIndex(index);
    }

    @Override
    public void onSubCategorySelected(SubCategory[] spendingOverviewSubCategory, int index)
    {
        // Show the movements of the sub categories
        startActivity(SpendingOverviewMovementActivity.getLauncherIntent(this, spendingOverviewSubCategory, findIntervalEntityKeyForSelectedIntervalIndex(mCurrentIntervalIndex), index));
    }

    @Override
    public void chartClicked()
    {

    }

    @Override
    public void chartRetryClicked()
    {
        prepareForProgressIndicator();
        refreshSpendingOverview();
    }

    @Override
    public void chartSwiped(int swipeIndex)
    {
        // Settling on the page already shown does nothing, so the list is not rebuilt.
        if (mCurrentPerspectiveIndex == swipeIndex)
        {
            return;
        }

        // Set new index
        mCurrentPerspectiveIndex = swipeIndex;

        // The raw data has been updated so we can use helper methods in fragment - gives us one callback less...
        if (mSpendingOverviewListFragment != null)
        {
            // No server call is made. The list is rebuilt from the cached overview for the new
            // perspective.
            mSpendingOverviewListFragment.setCategories(findCategoriesFromSelectedPerspectiveIndex());
        }
    }

    @Override
    public void intervalPickerCancelled()
    {

    }

    @Override
    public void intervalSelected(int index)
    {
        // Picking the interval already shown makes no request.
        if (mCurrentIntervalIndex != index)
        {
            prepareForProgressIndicator();
            // NEW VALUE so new server call
            mCurrentIntervalIndex = index;
            downloadSpendingOverviewSpecificInterval(mCurrentIntervalIndex);
        }
    }

    @Override
    public void onCategoryChanged()
    {
        // The refresh changes views, so it is posted to the UI thread. If this is called on the UI
        // thread, it runs at once.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                refreshSpendingOverview();
            }
        });
    }


    @Override
    public void onAvailableAccountsChanged()
    {
        // A changed account selection changes the overview totals, so the data is fetched again.
        DefaultToast.showLongToast(getString(R.string.spendingoverview_availableAccounts_updateSaved_label_android));
        // And since the spending overview has changed, we need to refresh as well
        refreshSpendingOverview();
    }

    @Override
    public void onAvailableAccountsDialogCancel()
    {
        // Cancelling closes the whole screen, also when the dialog was opened from the header.
        finish();
    }

    /**
     * Returns the categories of the currently selected perspective.
     *
     * @return Categories of the selected perspective
     */
    private Category[] findCategoriesFromSelectedPerspectiveIndex()
    {
        //  Get correct perspective of the showing pager
        Perspective[] perspectives = mSpendingOverviewData.getPerspectives();

        // mSpendingOverviewData must be non-null, and the index must be below perspectives.length,
        // or this throws.
        return perspectives[mCurrentPerspectiveIndex].getCategories();
    }

    /**
     * Finds the EntityKey of the interval picker action at the given index.
     *
     * @param selectedIndex Index of the interval picker action
     * @return EntityKey of selected index
     */
    private EntityKey findIntervalEntityKeyForSelectedIntervalIndex(int selectedIndex)
    {
        IntervalPickerAction[] intervalPickerActions = mSpendingOverviewData.getIntervalPickerActions();
        // selectedIndex must lie within the interval picker actions of the current overview, or
        // this throws.
        return intervalPickerActions[selectedIndex].getEntityKey();
    }

    private String getAvailableAccountsHeader()
    {
        // Shows the account name or a summary of the selected accounts
        ArrayList<Account> availableAccounts = SpendingOverviewHelper.getAvailableAccounts(mAvailableAccountsData);
        String headerString = getString(R.string.spendingoverview_availableAccounts_noAccounts_label);
        // No selected accounts shows the no-accounts label, and one shows its own name. Several
        // show the "all" label only when every account is selected: 5 of 5 gives "all", 3 of 5
        // gives "more".
        if (availableAccounts.size() == 1)
        {
            headerString = availableAccounts.get(0).getOwnName();
        } else if (availableAccounts.size() > 1)
        {
            headerString = availableAccounts.size() == mAvailableAccountsData.length ? getString(R.string.spendingoverview_availableAccounts_allAccounts_label) : getString(R.string.spendingoverview_availableAccounts_moreAccounts_label);
        }

        return headerString;
    }

    private String[] getIntervalPickerDialogLabels()
    {
        // Once built, the labels are reused for every later overview and kept across rotation.
        // They are not rebuilt from newer data.
        if (mIntervalPickerActionLabelList != null)
        {
            return mIntervalPickerActionLabelList;
        }

        IntervalPickerAction[] intervalPickerActions = mSpendingOverviewData.getIntervalPickerActions();
        String[] intervals = new String[intervalPickerActions.length];
        for (int i = 0; i < intervals.length; i++)
        {
            intervals[i] = intervalPickerActions[i].getLabel();
        }
        // Remember this
        mIntervalPickerActionLabelList = intervals;

        return mIntervalPickerActionLabelList;
    }

    /**
     * Sets proper intervalCaption
     *
     */
    private void updateIntervalPickerLabel()
    {
        String[] labels = getIntervalPickerDialogLabels();

        //Enable interval picker
        final LinearLayout leftPickerContainer = findViewById(R.id.spending_picker_container_left);
        leftPickerContainer.setEnabled(true);

        // Now set active label
        TextView label = findViewById(R.id.spending_interval_picker_label);
        // mCurrentIntervalIndex must be a valid index into labels, so it may not still be -1 here.
        label.setText(labels[mCurrentIntervalIndex]);
    }

    public void showIntervalPickerDialog()
    {
        // The current interval is passed so the dialog opens with it preselected.
        IntervalPickerDialogFragment.newInstance(getIntervalPickerDialogLabels(), mCurrentIntervalIndex).show(getSupportFragmentManager(), TAG_INTERVALPICKER_DIALOG);
    }

    public void showAvailableAccountsDialog()
    {
        AvailableAccountListDialogFragment.newInstance(mAvailableAccountsData).show(getSupportFragmentManager(), TAG_AVAILABILE_ACCOUNTS_DIALOG);
    }

    /**
     * Should only called if background worker is running
     */
    private void prepareForProgressIndicator()
    {

        // Each step here is undone by the matching step in removeProgressIndicator. Keep the two
        // methods paired.
        mSpendingOverviewChartFragment.showChartPlaceholderText();

        // List should be hidden
        mSpendingOverviewListFragment.showListFragment(View.GONE);

        // hide seperator and picker container
        mPickerContainer.setVisibility(View.GONE);
        findViewById(R.id.spending_picker_seperator).setVisibility(View.GONE);

        showProgressIndicator();

        // Make sure it is not possible to interact with this when Progress is shown
        final View intervalLayout = findViewById(R.id.spending_overview_interval_layout);
        // The null checks let a layout without these views still use this method.
        if (intervalLayout != null)
            intervalLayout.setEnabled(false);

        final View content = findViewById(R.id.spending_overview_recyclerview);
        if (content != null)
            content.setEnabled(false);
    }

    private void removeProgressIndicator()
    {
        mSpendingOverviewChartFragment.hideChartPlaceholderText();

        // List should be shown
        mSpendingOverviewListFragment.showListFragment(View.VISIBLE);

        // then show container and seperator
        mPickerContainer.setVisibility(View.VISIBLE);
        findViewById(R.id.spending_picker_seperator).setVisibility(View.VISIBLE);

        hideProgressIndicator();

        // Allow interaction again now that Progress is hidden
        final View intervalLayout = findViewById(R.id.spending_overview_interval_layout);
        if (intervalLayout != null)
            intervalLayout.setEnabled(true);

        final View content = findViewById(R.id.spending_overview_recyclerview);
        if (content != null)
            content.setEnabled(true);
    }

    @Override
    protected boolean showActionbarUp()
    {
        return true;
    }

    @Override
    protected int getTitleId()
    {
        return R.string.spendingoverview_header_label;
    }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration)
    {
        return true;
    }

    @Override
    protected boolean isSecure()
    {
        return true;
    }

    @Override
    public void onWorkerReady()
    {
        if (mSpendingOverviewData == null)
        {
            // FIRST CALL DEFAULT
            downloadSpendingOverviewDefault();
        } else
        {
            // Overview was passed in by the launcher intent
            downloadSpendingOverviewSpecificInterval(mCurrentIntervalIndex);
        }
    }

    @Override
    public void onReset()
    {
    }

}
