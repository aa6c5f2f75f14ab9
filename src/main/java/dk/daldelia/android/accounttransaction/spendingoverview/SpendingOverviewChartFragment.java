/*
 * Shows the spending charts in a swipeable pager and passes user actions on to the hosting
 * activity, which must implement Callback or the cast in onAttach throws a ClassCastException.
 * onActivityCreated builds the pager and its adapter and then listens for page changes. Each page
 * selection goes first to the adapter and then to the activity. The activity then drives what is
 * shown. setChartData fills the pages from a SpendingOverview, and the placeholder and retry
 * methods switch between the chart, a message and a retry button. setChartData and
 * setSelectedPieSliceIndex use the adapter, so they only work after onActivityCreated has run.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.SpendingOverview;
import dk.daldelia.android.ui.charts.ChartData;

/**
 * Displays the spending overview charts in a swipeable pager
 */
public class SpendingOverviewChartFragment extends AbstractTaskFragment implements SpendingOverviewChartAdapter.Callback {

    /**
     * Page index handed to the adapter when it is created in onActivityCreated.
     */
    public static final int DEFAULT_INDEX = 1;

    private Callback listener;
    private SpendingOverviewChartAdapter adapter;

    private SpendingOverviewChartViewPager pager;

    public interface Callback {
        void chartRetryClicked();

        void chartClicked();

        void chartSwiped(int index);
    }

    public static SpendingOverviewChartFragment newInstance() {
        return new SpendingOverviewChartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.spending_overview_chartholder_fragment, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (SpendingOverviewChartFragment.Callback) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inflated layout must contain a SpendingOverviewChartViewPager with this id, or the
        // cast fails.
        pager = (SpendingOverviewChartViewPager) findViewById(R.id.spending_overview_chartPager);
        // init reads and resizes the pager's existing layout params, so it runs on the view that
        // is already inflated and before the adapter is attached.
        pager.init();
        adapter = new SpendingOverviewChartAdapter(getActivity(), DEFAULT_INDEX, pager, this);
        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The adapter is told about the new page before the activity callback runs.
                adapter.pageChanged(position);

                listener.chartSwiped(pager.getCurrentItem());
            }
        });
    }

    /**
     * Hides the pager and the retry button, shows only the placeholder message, and passes false
     * to enableControls for the whole fragment view.
     */
    public void showChartPlaceholderText() {
        findViewById(R.id.spending_overview_chartPager).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.spending_overview_chart_placeholder_text)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.spending_overview_chart_retry_button)).setVisibility(View.GONE);
        enableControls(getView(), false, null);
    }

    /**
     * Reverses showChartPlaceholderText, so the pager is visible again, the placeholder and retry
     * button are hidden, and controls are enabled.
     */
    public void hideChartPlaceholderText() {
        findViewById(R.id.spending_overview_chartPager).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.spending_overview_chart_placeholder_text)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.spending_overview_chart_retry_button)).setVisibility(View.GONE);
        enableControls(getView(), true, null);
    }

    /**
     * Changes the placeholder text to the retry label and shows the retry button, but leaves the
     * pager and placeholder visibility as they are. Each call replaces the button's previous click
     * listener, and a click only reaches the activity's chartRetryClicked.
     */
    public void setupRetry() {
        ((TextView) findViewById(R.id.spending_overview_chart_placeholder_text)).setText(R.string.spendingoverview_retry_label);

        Button retryButton = (Button) findViewById(R.id.spending_overview_chart_retry_button);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.chartRetryClicked();
            }
        });

        hideProgressIndicator();
        enableControls(getView(), true, null);
    }

    /**
     * Replaces every adapter page with chart data built from the overview and resources, then
     * jumps to selectedIndex with no smooth scroll.
     */
    public void setChartData(SpendingOverview spendingOverview, int selectedIndex) {
        ChartData[] data = SpendingOverviewChartDataUtility.createChartData(spendingOverview, getResources());

        adapter.setItems(data);
        pager.setCurrentItem(selectedIndex, false);
    }

    public void setSelectedPieSliceIndex(int index) {
        adapter.setSelectedPieSlicePosition(index);
    }

    /**
     * Adapter click callback, forwarded unchanged to the activity.
     */
    @Override
    public void chartClicked() {
        listener.chartClicked();
    }

    /**
     * Expects a View visibility constant and does nothing if the container id is not in the
     * current layout.
     */
    public void showChartFragment(int visibility) {
        View view = findViewById(R.id.spending_overview_container);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
