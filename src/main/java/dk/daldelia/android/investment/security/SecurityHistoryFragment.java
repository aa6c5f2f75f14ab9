/*
 * Shows a security's closing-price history as a line chart and lets the user switch period buttons
 * to fetch another range. onCreateView styles the chart and collects the ChartPeriodButton
 * children of the button row, wiring each click to select that button and call getHistory;
 * onActivityCreated reads the security from the arguments and fetches the starting period.
 * getHistory asks SecurityHistoryService for data points and, if the response still matches
 * mSelectedPeriod, hands them to updateChart, which plots close prices against minutes since the
 * epoch with dashed lines at the max and min. mSelectedPeriod and mSelectedChartPeriodButton are
 * shared by the click handlers, the response callback and the x-axis formatter.
 */
package dk.daldelia.android.investment.security;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.github.mikephil.charting.formatter.FormattedStringCache;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.integration.SecurityHistoryService;
import dk.daldelia.android.investment.model.DataPoint;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.ui.ChartPeriodButton;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Presents security history data in a chart
 *
 * Displays buttons for the different periods and updates the chart when data points are returned from the fetch
 * operation.
 *
 */
public class SecurityHistoryFragment extends Fragment implements ActivityProvider {

    /**
     * Bundle key for the serialized SecurityModel that newInstance stores and onActivityCreated
     * reads.
     */
    private static final String ARG_SECURITY = "data";
    /**
     * Bundle key for the starting period read in onCreate; Bundle.getInt returns 0 when the key is
     * absent.
     */
    private static final String ARG_CHART_PERIOD = "period";
    private static final String TAG = SecurityHistoryFragment.class.getName();

    /**
     * Period in days of the latest request; button clicks and setSelectedChartPeriod change it,
     * and the response callback compares against it to drop results for other periods.
     */
    private int mSelectedPeriod = 1;
    /**
     * Button whose period picks the x-axis date pattern; null until a click or a successful update
     * selects one.
     */
    private ChartPeriodButton mSelectedChartPeriodButton;
    private List<ChartPeriodButton> mChartPeriodButtons;
    private View mProgressBar;
    private LineChart mChart;
    private SecurityModel mSecurity;

    /**
     * Puts the security in the arguments so it is restored with the fragment; onActivityCreated
     * reads it without a null check.
     */
    public static SecurityHistoryFragment newInstance(SecurityModel security) {
        SecurityHistoryFragment f = new SecurityHistoryFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SECURITY, security);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Replaces the default of 1 whenever arguments exist; without a period key this gives
            // 0, which getAxisDateFormat treats like 1.
            mSelectedPeriod = getArguments().getInt(ARG_CHART_PERIOD);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.security_history_fragment, container, false);

        mProgressBar = view.findViewById(R.id.progressBar);

        mChart = (LineChart) view.findViewById(R.id.chart);
        mChart.setDescription("");
        mChart.setNoDataTextColor(Color.GRAY);
        mChart.setNoDataText("");
        mChart.setDrawBorders(false);
        mChart.setDrawMarkerViews(false);
        mChart.setDrawGridBackground(false);
        // Only the right axis shows price labels, and the data set below is bound to it.
        mChart.getAxisLeft().setEnabled(false);
        mChart.getAxisRight().setDrawAxisLine(false);
        mChart.getAxisRight().setLabelCount(3);
        mChart.getAxisRight().setTextColor(Color.GRAY);
        mChart.getLegend().setEnabled(false);
        // Lets the y range follow the entries in view as the user pans or zooms.
        mChart.setAutoScaleMinMaxEnabled(true);

        XAxis x = mChart.getXAxis();
        x.setTextColor(Color.GRAY);

        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setDrawGridLines(false);

        mChartPeriodButtons = new ArrayList<>();

        final ViewGroup chartPeriodButtons = (ViewGroup) view.findViewById(R.id.chartButtons);
        for (int i = 0; i < chartPeriodButtons.getChildCount(); i++) {
            final View button = chartPeriodButtons.getChildAt(i);
            // Only ChartPeriodButton children are collected and wired; any other child of the row
            // is left alone.
            if (button instanceof ChartPeriodButton) {
                mChartPeriodButtons.add((ChartPeriodButton) button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View buttonView) {
                        ChartPeriodButton button = (ChartPeriodButton) buttonView;
                        // Set before fetching so the axis formatter built in updateChart picks
                        // this period's date pattern.
                        mSelectedChartPeriodButton = button;
                        // Clears all buttons first so only the clicked one ends up selected.
                        resetChartPeriodButtons();
                        button.setStateSelected(true);
                        // Updated before the request goes out, so a late response for an earlier
                        // period is discarded on arrival.
                        mSelectedPeriod = button.getPeriod();
                        getHistory(mSelectedPeriod);
                    }
                });
            }
        }
        // Starts with no button selected; setSelectedChartPeriod marks the one matching the first
        // successful response.
        resetChartPeriodButtons();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        Bundle data = getArguments();
        // The security must be read before getHistory, since the request and the error log both
        // use it; this runs after onCreateView, so the chart and progress bar already exist.
        mSecurity = (SecurityModel) data.getSerializable(ARG_SECURITY);
        getHistory(mSelectedPeriod);
    }

    /**
     * Shows the button row after a load ends, whether with data, no data or an error; does nothing
     * once the view is gone.
     */
    private void showPeriodButtons() {
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.chartButtons).setVisibility(View.VISIBLE);
        }
    }

    private void onChartLoadingError() {
    	if (mChart == null) {
    		return;
    	}
    	mChart.setNoDataText(getString(R.string.sdc_api_genericError_info));
    	// Clearing the data makes the chart show the no-data text, here the generic error message.
    	mChart.clear();
    	showPeriodButtons();
    }

    private void updateChart(int period, DataPoint[] points) {
    	if (mChart == null) {
    		return;
    	}
        // Null or empty results show the dedicated no-data text instead of an empty plot.
        if (points == null || points.length == 0) {
            mChart.setNoDataText(getString(R.string.investment_security_history_nodata));
            mChart.clear();
            showPeriodButtons();
        } else {
            // Must come before the formatter below is created, because getAxisDateFormat reads the
            // button this selects.
            setSelectedChartPeriod(period);

            // -Double.MAX_VALUE is the lowest finite double, so the first close always replaces
            // it.
            double max = -Double.MAX_VALUE;
            double min = Double.MAX_VALUE;

            for (final DataPoint point : points) {
                double value = point.getClose();
                if (value > max) {
                    max = value;
                }

                if (value < min) {
                    min = value;
                }
            }

            ArrayList<Entry> values = buildValues(points, max, min);
            mChart.getXAxis().setValueFormatter(new AxisValueFormatter() {

                SimpleDateFormat dateFormat = getAxisDateFormat();
                private FormattedStringCache.Generic<Long, Date> mFormattedStringCache = new FormattedStringCache.Generic<Long, Date>(dateFormat);

                @Override
                public String getFormattedValue(final float value, final AxisBase axis) {
                    // Reverses the scaling in buildValues: x counts minutes since the epoch, so x
                    // = 2 becomes 2 * 60000 = 120000 ms; the cast to long comes before the
                    // multiply, dropping any fraction.
                    Long time = (long) value * 1000 * 60;
                    return mFormattedStringCache.getFormattedValue(new Date(time), time);
                }

                @Override
                public int getDecimalDigits() {
                    return 0;
                }
            });

            LineDataSet set1 = new LineDataSet(values, "History");
            // Binds the line to the right axis, the only y axis drawn.
            set1.setAxisDependency(YAxis.AxisDependency.RIGHT);
            set1.setDrawValues(false);

            // collect the data sets
            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);

            // style the line
            set1.setColor(Color.GRAY);
            set1.setLineWidth(2.5f);
            set1.setDrawCircles(false);
            set1.setDrawFilled(false);

            // Reference line at the highest close, labelled with the amount formatted by the
            // application configuration; its label sits below the line while the min label sits
            // above its line, keeping both inside the plotted range.
            LimitLine maxPoints = new LimitLine((float) max, MobilebankApplication.getConfiguration().formatAmount(new BigDecimal(max)));
            maxPoints.setLineColor(Color.GRAY);
            maxPoints.enableDashedLine(5, 5, 0);
            maxPoints.setTextSize(13f);
            maxPoints.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);

            LimitLine minPoints = new LimitLine((float) min, MobilebankApplication.getConfiguration().formatAmount(new BigDecimal(min)));
            minPoints.setLineColor(Color.GRAY);
            minPoints.enableDashedLine(5, 5, 0);
            minPoints.setTextSize(13f);
            minPoints.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);

            // Removes the previous period's lines so repeated updates don't pile them up.
            mChart.getAxisLeft().removeAllLimitLines();
            mChart.getAxisLeft().addLimitLine(maxPoints);
            mChart.getAxisLeft().addLimitLine(minPoints);

            mChart.setData(data);
            // Both notifications make the data and chart recompute ranges after setData; animateX
            // then draws the line in over 300 ms and invalidate redraws.
            data.notifyDataChanged();

            mChart.animateX(300);
            mChart.notifyDataSetChanged();
            mChart.invalidate();
        }
    }

    /**
     * Maps the selected period in days to a date pattern: 0 or 1 gives hour:minute, 7 the weekday,
     * 30 day/month, 365 the month name, 1095 and 1825 the year; any other period, or no selected
     * button, keeps "HH:mm".
     */
    private SimpleDateFormat getAxisDateFormat() {
        String format = "HH:mm";

        if (mSelectedChartPeriodButton != null) {
            switch (mSelectedChartPeriodButton.getPeriod()) {
                case 0:
                case 1:
                    format = "HH:mm";
                    break;
                case 7:
                    format = "E";
                    break;
                case 30:
                    format = "dd/MM";
                    break;
                case 365:
                    format = "MMM";
                    break;
                case 1095:
                case 1825:
                    format = "yyyy";
                    break;
            }
        }

        return new SimpleDateFormat(format);
    }

    /**
     * Builds a list of values to display in the chart.
     *
     * Values with the same coordinate will not be plotted. For that reason it omits values with same time as the values
     * would otherwise render at the same location in the chart. The max and min values are always kept.
     */
    private ArrayList<Entry> buildValues(final DataPoint[] points, double max, double min) {
        ArrayList<Entry> result = new ArrayList<>();
        if (points != null) {
            // Holds the minute of the last kept non-extreme point; starting at 0 only matters for
            // a point at minute 0.
            float previous = 0;
            int skipped = 0;
            for (final DataPoint point : points) {
                double value = point.getClose();
                // Integer division turns the millisecond timestamp into whole minutes before the
                // float conversion, e.g. 125000 / 60000 = 2.
                float time = point.getTimestamp().getTime() / (60 * 1000);
                float timeFloat = (float) point.getClose();
                // Extremes are always kept, even when they share a minute with another point, and
                // they leave previous unchanged.
                if (value == max || value == min) {
                    result.add(new Entry(time, (float) value));
                } else {
                    // Minutes are compared by their decimal strings; a point in the same minute as
                    // the last kept one is skipped, e.g. closes at 10:00:10 and 10:00:50 map to
                    // one minute, so the second is dropped unless it is the max or min.
                    if (!String.valueOf(time).equals(String.valueOf(previous))) {
                        result.add(new Entry(time, timeFloat));
                        previous = time;
                    } else {
                        skipped++;
                    }
                }
            }
            Log.i(TAG, "Skipped " + skipped + " data points");
        }
        return result;
    }

    /**
     * Selects and records the button whose period equals the response's period; it does not clear
     * other buttons, and if none matches the selection fields stay as they were.
     */
    private void setSelectedChartPeriod(int period) {
        if (mChartPeriodButtons == null) {
            return;
        }

        showPeriodButtons();

        for (final ChartPeriodButton button : mChartPeriodButtons) {
            if (button.getPeriod() == period) {
                mSelectedPeriod = period;
                button.setStateSelected(true);
                mSelectedChartPeriodButton = button;
                break;
            }
        }
    }

    private void resetChartPeriodButtons() {
        if (mChartPeriodButtons == null) {
            return;
        }
        for (final ChartPeriodButton button : mChartPeriodButtons) {
            button.setStateSelected(false);
        }
    }

    /**
     * Shows the progress bar, then requests the history of mSecurity for the given number of days;
     * the listener gets this fragment as its ActivityProvider.
     */
    private void getHistory(final Integer days) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        SecurityHistoryService.getHistory(new AbstractResponseListener<DataPoint[]>(this) {
            @Override
            public void success(final DataPoint[] history) {
                // Ignores a response for a period that is no longer selected, so an older
                // request arriving late cannot replace the chart for the current period.
                if (days.intValue() != mSelectedPeriod) {
                    return;
                }
                updateChart(days, history);
            }

            @Override
            public void error(final NetworkError error, final DataPoint[] dataPoints) {
                // Errors are shown whatever period was requested, replacing the chart with the
                // generic error text.
                Log.w(TAG, "Failed to retrieve history data for " + mSecurity.getId());
                onChartLoadingError();
            }

            @Override
            public void done() {
                // Hides the progress bar when the listener's done callback runs, if the view was
                // created.
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        }, mSecurity, days);

    }

    @Override
    public AbstractTaskActivity getTaskActivity() {
        // Casts the host activity, so it must be an AbstractTaskActivity or a ClassCastException
        // is thrown.
        return (AbstractTaskActivity) getActivity();
    }

}
