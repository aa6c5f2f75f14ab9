package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * A category's slice of the spending chart: its share, the label drawn for it and its two
 * colours as hex without '#'.
 */
public class PieSlice implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String outerColor;
    private String innerColor;
    private float percentage;
    private String percentageLabel;

    public String getOuterColor() {
        return outerColor;
    }

    public void setOuterColor(String outerColor) {
        this.outerColor = outerColor;
    }

    public String getInnerColor() {
        return innerColor;
    }

    public void setInnerColor(String innerColor) {
        this.innerColor = innerColor;
    }

    public float getPercentage() {
        return percentage;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }

    public String getPercentageLabel() {
        return percentageLabel;
    }

    public void setPercentageLabel(String percentageLabel) {
        this.percentageLabel = percentageLabel;
    }
}
