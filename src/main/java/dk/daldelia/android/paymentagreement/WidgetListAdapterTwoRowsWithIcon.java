/*
 * List adapter that binds ListItemWithIconModel rows into the two-row-with-icon layout. The three
 * constructors differ only in the item source: none, an array or a list. All of them pass the same
 * row layout to AbstractWidgetListAdapter, which supplies the view that onBindView fills.
 */
package dk.daldelia.android.paymentagreement;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dk.daldelia.android.widget.AbstractWidgetListAdapter;

import java.util.ArrayList;
import java.util.List;

public class WidgetListAdapterTwoRowsWithIcon<T extends ListItemWithIconModel<?>> extends AbstractWidgetListAdapter<T> {

    /**
     * Starts with an empty list, typed as an ArrayList of T.
     */
    public WidgetListAdapterTwoRowsWithIcon(Context context) {
        this(context, new ArrayList<T>());
    }

    public WidgetListAdapterTwoRowsWithIcon(Context context, T[] items) {
        super(items, R.layout.widget_list_item_two_rows_with_icon, context);
    }

    public WidgetListAdapterTwoRowsWithIcon(Context context, List<T> items) {
        super(items, R.layout.widget_list_item_two_rows_with_icon, context);
    }

    /**
     * Sets the icon and the four corner texts from the model's fields each time a row is bound.
     * The child views are looked up on every bind rather than cached. A model with empty text
     * leaves that corner blank.
     */
    @Override
    public void onBindView(View view, T item, int position) {
        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        imageView.setImageResource(item.iconResId);

        TextView listItemStartTop = (TextView) view.findViewById(R.id.listItemStartTop);
        TextView listItemEndTop = (TextView) view.findViewById(R.id.listItemEndTop);
        TextView listItemStartBottom = (TextView) view.findViewById(R.id.listItemStartBottom);
        TextView listItemEndBottom = (TextView) view.findViewById(R.id.listItemEndBottom);

        listItemStartTop.setText(item.startTop);
        listItemEndTop.setText(item.endTop);
        listItemStartBottom.setText(item.startBottom);
        listItemEndBottom.setText(item.endBottom);
    }

}
