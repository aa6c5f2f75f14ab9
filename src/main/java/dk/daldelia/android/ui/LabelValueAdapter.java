/*
 * Feeds a ListView from an array of label-value pairs, showing each pair as a one-line group
 * header or as a label and value row, chosen by the pair's type. The array may be null, which
 * shows an empty list, and it can be replaced through setValuePairs. Whether items can be clicked
 * is fixed at construction and applies to every position alike.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import dk.daldelia.android.R;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.util.PhoneUtils;

import java.util.Collection;

public class LabelValueAdapter extends BaseAdapter {

  private final LayoutInflater layoutInflater;
  private LabelValuePair[] labelValuePairs;

  // determines if items can be clicked
  private final boolean itemsEnabled;

  // used for calculating max width for label-value pair
  private int screenWidth;

  public LabelValueAdapter(Context context, LabelValuePair[] labelValuePairs, boolean itemsEnabled) {
    this.labelValuePairs = labelValuePairs;
    layoutInflater = LayoutInflater.from(context);
    this.itemsEnabled = itemsEnabled;
    // The screen width is read once here and later caps each label at half of it. For a width of
    // 1080 pixels, a label gets at most 540.
    screenWidth = PhoneUtils.getScreenWidthAndHeight().getWidth();
  }

  public LabelValueAdapter(Context context, LabelValuePair[] labelValuePairs) {
    this(context, labelValuePairs, false);
  }

  public LabelValueAdapter(Context context, Collection<LabelValuePair> collection) {
    // A null collection becomes a null array, which getCount reports as zero items.
    this(context, collection != null ? collection.toArray(new LabelValuePair[collection.size()]) : null);
  }

  public LabelValueAdapter(Context context) {
    this(context, (Collection<LabelValuePair>)null);
  }

  public void setValuePairs(Collection<LabelValuePair> collection){
    // The collection must not be null here. The list is then told that its old data is no longer
    // valid.
    labelValuePairs = collection.toArray(new LabelValuePair[collection.size()]);
    notifyDataSetInvalidated();
  }

  public LabelValuePair[] getValuePairs() {
    return labelValuePairs;
  }

  @Override
  public int getCount() {
    return labelValuePairs != null ? labelValuePairs.length : 0;
  }

  @Override
  public LabelValuePair getItem(int position) {
    if (labelValuePairs != null) {
      return labelValuePairs[position];
    }
    return null;
  }

  @Override
  public long getItemId(int position) {
    // Every item reports the same id, 0.
    return 0;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    // The pair's type is returned directly, so it has to be 0 or 1 to stay within the two declared
    // view types.
    return getItem(position).getType();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // view type 0 is a group header, anything else a label/value row
    if (convertView == null) {
      // ListView hands back a recycled view only for the same view type, so a header layout is
      // never filled as a row or the reverse.
      convertView =
          layoutInflater.inflate(
              getItemViewType(position) == 0
                  ? R.layout.label_value_group_item
                  : R.layout.label_value_row, null);
    }

    final LabelValuePair labelValuePair = getItem(position);
    if (getItemViewType(position) == 0) {
      ViewHolder.getTextView(convertView, R.id.header_oneline_text).setText(labelValuePair.getLabel());
    } else {

      ViewHolder.getTextView(convertView, R.id.rowLabel).setText(labelValuePair.getLabel());
      ViewHolder.getTextView(convertView, R.id.rowValue).setText(labelValuePair.getValue());

      // Set max width to half of screen width
      ViewHolder.getTextView(convertView, R.id.rowLabel).setMaxWidth(screenWidth / 2);
    }
    return convertView;
  }

  @Override
  public boolean isEnabled(int position) {
    // Headers and rows share this one setting.
    return itemsEnabled;
  }

}
