/*
 * Converts a SpendingOverview into one ChartData per perspective, in perspective order, for the
 * pie chart pager. Each category's pie slice becomes one PieChartDataSet with its percentage,
 * label and parsed outer and inner colors. Each ChartData also gets the chart's interval and
 * perspective labels and the perspective's rounded amount with currency symbol. A perspective with
 * no categories gets a single placeholder slice in resource colors instead. If any slice color
 * fails to parse, the whole result is null, so callers must handle null.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;

import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.Category;
import dk.daldelia.android.accounttransaction.model.Perspective;
import dk.daldelia.android.accounttransaction.model.PieChart;
import dk.daldelia.android.accounttransaction.model.PieSlice;
import dk.daldelia.android.accounttransaction.model.SpendingOverview;
import dk.daldelia.android.ui.charts.ChartData;
import dk.daldelia.android.ui.charts.PaintSet;
import dk.daldelia.android.ui.charts.PieChartDataSet;

public class SpendingOverviewChartDataUtility
{
    public static ChartData[] createChartData(SpendingOverview spendingOverviewData, Resources resources)
    {
        Perspective[] perspectives = spendingOverviewData.getPerspectives();

        ChartData[] pieChartData = new ChartData[perspectives.length];

        for (int i = 0; i < perspectives.length; i++)
        {
            PieChart rawChartData = perspectives[i].getPieChart();
            pieChartData[i] = new ChartData();
            Category[] categories = perspectives[i].getCategories();
            // Sized at least one, so a perspective with no categories still has a slot for the
            // placeholder slice.
            PieChartDataSet[] dataSet = new PieChartDataSet[categories.length == 0 ? 1 : categories.length];
            if (categories.length == 0)
            {
                getNoDataChart(pieChartData[i], rawChartData, perspectives[i], dataSet, resources);
            } else
            {
                for (int j = 0; j < categories.length; j++)
                {
                    PieSlice pieSlice = categories[j].getPieSlice();
                    int outerColor;
                    int innerColor;
                    try
                    {
                        // Color.parseColor needs the leading '#' and throws
                        // IllegalArgumentException on an unrecognised string, which the catch
                        // below handles.
                        outerColor = Color.parseColor("#" + pieSlice.getOuterColor());
                        innerColor = Color.parseColor("#" + pieSlice.getInnerColor());
                        // A percentage of zero or below is drawn as 0.5, so a slice that reports
                        // -3 or 0 still shows as a thin sliver.
                        PieChartDataSet data = new PieChartDataSet(pieSlice.getPercentage() <= 0 ? 0.5f : pieSlice.getPercentage(), pieSlice.getPercentageLabel(), new PaintSet(outerColor, innerColor));
                        dataSet[j] = data;
                        pieChartData[i].setDataSet(dataSet);
                    } catch (IllegalArgumentException ex)
                    {
                        Log.e("TAG", "Transaction icon color could not be parsed!", ex);

                        // Abandons every perspective, including ones already converted, rather
                        // than returning a partial array.
                        return null;
                    }
                }
            }
            pieChartData[i].setIntervalLabel(rawChartData.getIntervalLabel());
            pieChartData[i].setPerspectiveLabel(rawChartData.getPerspectiveLabel());

            pieChartData[i].setPerspectiveAmount(perspectives[i].getAmount().getRoundedAmountWithCurrencySymbol());
        }

        return pieChartData;
    }

    private static void getNoDataChart(ChartData pieChartData, PieChart rawChartData, Perspective perspective, PieChartDataSet[] dataSet, Resources resources)
    {
        pieChartData.setIntervalLabel(rawChartData.getIntervalLabel());
        pieChartData.setPerspectiveLabel(rawChartData.getPerspectiveLabel());
        pieChartData.setPerspectiveAmount(perspective.getAmount().getRoundedAmountWithCurrencySymbol());
        int emptyOuterColor = resources.getColor(R.color.spendingChartNoDataOuter);
        int emptyInnerColor = resources.getColor(R.color.spendingChartNoDataInner);
        // One slice of value 100 with an empty label fills the whole chart.
        PieChartDataSet data = new PieChartDataSet(100, "", new PaintSet(emptyOuterColor, emptyInnerColor));
        dataSet[0] = data;
        pieChartData.setDataSet(dataSet);
    }
}
