package dk.daldelia.android.accounttransaction.spendingoverview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import dk.daldelia.android.ui.charts.ChartData;
import dk.daldelia.android.ui.charts.PieChart;

/**
 * Pages pie charts, one per chart data entry. A page's chart is found again through the tag
 * VIEW_TAG_PREFIX plus its pager position.
 */
public class SpendingOverviewChartAdapter extends PagerAdapter
{
    private static final String VIEW_TAG_PREFIX = SpendingOverviewChartAdapter.class.getName() + "VIEW_TAG_PREFIX";

    private Context context;
    private ChartData[] chartData;
    private int position = 0;
    private Callback listener;
    private SpendingOverviewChartViewPager viewPager;


    public SpendingOverviewChartAdapter(Context context, int startPosition, SpendingOverviewChartViewPager viewPager, Callback listener)
    {
        this.context = context;
        // Selection calls act on the chart at this position until pageChanged moves it.
        this.position = startPosition;
        this.listener = listener;
        this.viewPager = viewPager;
    }

    /**
     * New position of the pager. Clears any selection already made.
     *
     * @param newPosition The position of the selected pager.
     */
    public void pageChanged(int newPosition)
    {
        // The selection is cleared on the old page before the position moves, so a chart left
        // behind has no slice selected.
        clearChartSelection();
        position = newPosition;
    }

    /**
     * Selects one of the slices in the Pie chart.
     *
     * @param selectedIndex Index of the slice.
     */
    public void setSelectedPieSlicePosition(int selectedIndex)
    {
        // This only acts on the current page's chart. If that page has no view yet, nothing
        // happens.
        PieChart pieChart = (PieChart) viewPager.findViewWithTag(VIEW_TAG_PREFIX + position);
        if (pieChart != null)
        {
            pieChart.invertSelectionAtIndex(selectedIndex);
        }
    }

    private void clearChartSelection()
    {
        PieChart pieChart = (PieChart) viewPager.findViewWithTag(VIEW_TAG_PREFIX + position);

        if (pieChart != null)
        {
            pieChart.unSelectAll();
        }
    }

    /**
     * Here the data is set and used to notify changes to the view pager
     *
     * @param chartData The data for the charts
     */
    public void setItems(ChartData[] chartData)
    {
        this.chartData = chartData;

        notifyDataSetChanged();

        // Initially make the view pager animate, so we know it is swipable
        if (viewPager.isShown()&& getCount() > 0)
        {
            // The fake drag runs only when the pager is visible and has pages, so it is skipped
            // for empty or null data.
            viewPager.doFakeDrag();
        }
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position)
    {
        // With getCount equal to chartData.length, this is the same index. For example, 3 entries
        // give positions 0 to 2.
        int listPosition = position % chartData.length;

        // for every position create PieChart because we don't clear this once it is created.
        PieChart pieChart = new PieChart(context, null);
        // The data
        pieChart.setPieChart(chartData[listPosition].getDataSet());

        // Labels
        pieChart.setUpperText(chartData[listPosition].getIntervalLabel());
        pieChart.setCenterText(chartData[listPosition].getPerspectiveAmount());
        pieChart.setLowerText(chartData[listPosition].getPerspectiveLabel());

        pieChart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A click arriving after the data was set to null is ignored.
                if (chartData == null)
                {
                    return;
                }

                listener.chartClicked();
            }
        });

        // The tag uses the pager position, matching the lookups in setSelectedPieSlicePosition and
        // clearChartSelection.
        pieChart.setTag(VIEW_TAG_PREFIX + position);

        container.addView(pieChart);

        return pieChart;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public int getCount()
    {
        return chartData == null ? 0 : chartData.length;
    }

    /**
     * We need to override this, as we dynamically remove and add views
     */
    @Override
    public int getItemPosition(final Object object)
    {
        // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so new data
        // replaces all charts.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object o)
    {
        return view == o;
    }

    /**
     * Callback for when the chart is clicked
     */
    public interface Callback
    {
        void chartClicked();
    }

}
