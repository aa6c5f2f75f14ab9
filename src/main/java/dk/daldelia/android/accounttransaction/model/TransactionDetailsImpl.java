/*
 * Extends the base transaction with an icon, category labels and a label/value list, and splits
 * the shown text in two. The base label serves as the user's own text. Original text falls back to
 * that label when the base original text is empty or null.
 */
package dk.daldelia.android.accounttransaction.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.model.LabelValuePair;

import java.util.List;

public class TransactionDetailsImpl extends TransactionImpl implements TransactionDetails {
  private static final long serialVersionUID = 1L;

  /**
   * These getters and setters override the base ones, so the base spending-overview getters, which
   * call getIcon and the label getters, read these fields instead of the base fields.
   */
  private Icon icon;
  private String categoryLabel;
  private String subCategoryLabel;
  private List<LabelValuePair> labelValuePair;

  @Override
  public Icon getIcon() {
    return icon;
  }

  @Override
  public void setIcon(final Icon icon) {
    this.icon = icon;
  }

  @Override
  public String getCategoryLabel() {
    return categoryLabel;
  }

  @Override
  public void setCategoryLabel(final String categoryLabel) {
    this.categoryLabel = categoryLabel;
  }

  @Override
  public String getSubCategoryLabel() {
    return subCategoryLabel;
  }

  @Override
  public void setSubCategoryLabel(final String subCategoryLabel) {
    this.subCategoryLabel = subCategoryLabel;
  }

  /**
   * Own text is returned only when there is no original text. With empty original text and label
   * "Rent", it returns "Rent". With original text "RENT 123", it returns "" whatever the label.
   */
  @Override
  public String getOwnText() {
    return (TextUtils.isEmpty(super.getOriginalText())) ? super.getLabel() : "";
  }

  @Override
  @JsonIgnore
  public String getOriginalText() {
    return (TextUtils.isEmpty(super.getOriginalText())) ? getLabel() : super.getOriginalText();
  }

  /**
   * Writes the base label, which getText and the own-text fallback also read.
   */
  @Override
  public void setOwnText(final String s) {
    super.setLabel(s);
  }

  @Override
  public List<LabelValuePair> getLabelValuePair() {
    return labelValuePair;
  }

  public void setLabelValuePair(final List<LabelValuePair> labelValuePair) {
    this.labelValuePair = labelValuePair;
  }
}
