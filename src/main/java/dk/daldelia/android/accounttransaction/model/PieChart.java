/*
 * Holds the two labels shown with a pie chart, one for the perspective and one for the interval,
 * as a REST API model with no logic.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.RestApiModel;

public class PieChart implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String perspectiveLabel;
    private String intervalLabel;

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

}
