/*
 * Holds the texts for one list item in four slots, start and end on a top and a bottom line, each
 * with an optional description. It also holds the Serializable domain object the item stands for.
 * All fields are public and final, so an instance cannot change once built.
 */
package dk.daldelia.android.ui;

import java.io.Serializable;

public class ListItemModel<T extends Serializable> {
  public final CharSequence startTop;
  public final CharSequence startTopDescription;
  public final CharSequence endTop;
  public final CharSequence endTopDescription;
  public final CharSequence startBottom;
  public final CharSequence startBottomDescription;
  public final CharSequence endBottom;
  public final CharSequence endBottomDescription;
  public final T domainModel;

  /**
   * Leaves all four descriptions null.
   */
  public ListItemModel(CharSequence startTop, CharSequence endTop, CharSequence startBottom,
                CharSequence endBottom, T domainModel) {
    this.startTop = startTop;
    this.endTop = endTop;
    this.startBottom = startBottom;
    this.endBottom = endBottom;
    this.domainModel = domainModel;

    startTopDescription = null;
    endTopDescription = null;
    startBottomDescription = null;
    endBottomDescription = null;
  }

  /**
   * Each text is followed by its description, in the order top start, top end, bottom start,
   * bottom end.
   */
  public ListItemModel(CharSequence startTop, CharSequence startTopDescription,
                CharSequence endTop, CharSequence endTopDescription,
                CharSequence startBottom, CharSequence startBottomDescription,
                CharSequence endBottom, CharSequence endBottomDescription,
                T domainModel) {
    this.startTop = startTop;
    this.startTopDescription = startTopDescription;
    this.endTop = endTop;
    this.endTopDescription = endTopDescription;
    this.startBottom = startBottom;
    this.startBottomDescription = startBottomDescription;
    this.endBottom = endBottom;
    this.endBottomDescription = endBottomDescription;
    this.domainModel = domainModel;
  }
}
