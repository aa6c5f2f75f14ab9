package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * How full a category's bar is drawn, in percent, and its colour as hex without '#'.
 */
public class Barometer implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private int percentage;
    private String color;

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
