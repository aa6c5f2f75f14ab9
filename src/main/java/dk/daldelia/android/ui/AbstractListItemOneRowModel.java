package dk.daldelia.android.ui;

import java.io.Serializable;

/**
 * One-row list item: a start text, an end text and the domain object behind the row.
 */
public abstract class AbstractListItemOneRowModel<T extends Serializable> {
  public final CharSequence start;
  public final CharSequence end;
  public final T domainModel;

  public AbstractListItemOneRowModel(CharSequence start, CharSequence end, T domainModel) {
    this.start = start;
    this.end = end;
    this.domainModel = domainModel;
  }
}
