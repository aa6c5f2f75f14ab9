package dk.daldelia.android.ui.charts;

/**
 * The two colours of a pie slice: its outer ring and its inner ring.
 */
public class PaintSet {

    private final int outerColor;
    private final int innerColor;

    public PaintSet(int outerColor, int innerColor) {
        this.outerColor = outerColor;
        this.innerColor = innerColor;
    }

    public int getOuterColor() {
        return outerColor;
    }

    public int getInnerColor() {
        return innerColor;
    }
}
