/*
 * Mutable container for a spending overview response. It holds arrays of perspectives and interval
 * picker actions, a default interval index and a survey string, each set through a plain setter
 * without checks.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.RestApiModel;

public class SpendingOverview implements RestApiModel {
  private static final long serialVersionUID = 1L;

  /**
   * The arrays are stored and returned by reference, so a caller that changes an element changes
   * this object.
   */
  private Perspective[] perspectives;

  private IntervalPickerAction[] intervalPickerActions;

  /**
   * Stays 0 when never set, and nothing here checks it against the length of either array.
   */
  private int indexOfDefaultInterval;

  private String surveyLink;

  public Perspective[] getPerspectives() {
	return perspectives;
  }

  public void setPerspectives(Perspective[] perspectives) {
	this.perspectives = perspectives;
  }

  public IntervalPickerAction[] getIntervalPickerActions() {
	return intervalPickerActions;
  }

  public void setIntervalPickerActions(IntervalPickerAction[] intervalPickerActions) {
	this.intervalPickerActions = intervalPickerActions;
  }

  public int getIndexOfDefaultInterval() {
    return indexOfDefaultInterval;
  }

  public void setIndexOfDefaultInterval(int indexOfDefaultInterval) {
    this.indexOfDefaultInterval = indexOfDefaultInterval;
  }

  public String getSurveyLink() {
	return surveyLink;
  }

  public void setSurveyLink(String surveyLink) {
	this.surveyLink = surveyLink;
  }

}
