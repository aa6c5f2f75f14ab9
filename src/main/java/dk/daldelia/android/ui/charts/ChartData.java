/*
 * Carries the slices and three preformatted strings for one chart page, with no logic of its own.
 */
package dk.daldelia.android.ui.charts;

/**
 * What one page of pie charts shows: the slices and the three texts in the middle.
 */
public class ChartData {

    /**
     * Null until set; PieChart.setPieChart turns a null array into an empty chart, so this value
     * need not be checked before it is passed there.
     */
    private PieChartDataSet[] dataSet;
    private String intervalLabel;
    private String perspectiveLabel;
    private String perspectiveAmount;

    public PieChartDataSet[] getDataSet() {
        return dataSet;
    }

    public void setDataSet(PieChartDataSet[] dataSet) {
        this.dataSet = dataSet;
    }

    public String getIntervalLabel() {
        return intervalLabel;
    }

    public void setIntervalLabel(String intervalLabel) {
        this.intervalLabel = intervalLabel;
    }

    public String getPerspectiveLabel() {
        return perspectiveLabel;
    }

    public void setPerspectiveLabel(String perspectiveLabel) {
        this.perspectiveLabel = perspectiveLabel;
    }

    public String getPerspectiveAmount() {
        return perspectiveAmount;
    }

    public void setPerspectiveAmount(String perspectiveAmount) {
        this.perspectiveAmount = perspectiveAmount;
    }
}
