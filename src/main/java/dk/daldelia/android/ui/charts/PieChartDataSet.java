package dk.daldelia.android.ui.charts;

/**
 * One slice of a {@link PieChart}: its value (the slices share the circle in proportion to their
 * values), the label drawn beside it and its colours.
 */
public class PieChartDataSet {

    private final float value;
    private final String label;
    private final PaintSet paintSet;

    public PieChartDataSet(float value, String label, PaintSet paintSet) {
        this.value = value;
        this.label = label;
        this.paintSet = paintSet;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public PaintSet getPaintSet() {
        return paintSet;
    }
}
