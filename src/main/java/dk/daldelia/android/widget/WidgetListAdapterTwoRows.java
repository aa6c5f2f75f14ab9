/*
 * Adapter for WidgetList that passes the two-row item layout and the items to its base class, and
 * fills each row's four text views from a ListItemModel.
 */
package dk.daldelia.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import dk.daldelia.android.R;
import dk.daldelia.android.ui.ListItemModel;

import java.util.ArrayList;
import java.util.List;

public class WidgetListAdapterTwoRows<T extends ListItemModel<?>> extends AbstractWidgetListAdapter<T> {

    public WidgetListAdapterTwoRows(Context context) {
        this(context, new ArrayList<>());
    }

    public WidgetListAdapterTwoRows(Context context, T[] objects) {
        super(objects, R.layout.widget_listitem_two_rows, context);
    }

    public WidgetListAdapterTwoRows(Context context, List<T> objects) {
        super(objects, R.layout.widget_listitem_two_rows, context);
    }

    /**
     * The layout must contain all four ids; a missing one makes findViewById return null and the
     * setText call throw.
     */
    @Override
    public void onBindView(View view, final T model, int position) {
        ((TextView) view.findViewById(R.id.listItemStartTop)).setText(model.startTop);
        ((TextView) view.findViewById(R.id.listItemEndTop)).setText(model.endTop);
        ((TextView) view.findViewById(R.id.listItemStartBottom)).setText(model.startBottom);
        ((TextView) view.findViewById(R.id.listItemEndBottom)).setText(model.endBottom);
    }
}
