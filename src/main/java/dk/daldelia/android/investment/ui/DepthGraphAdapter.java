/*
 * Feeds a list of OrderDepth entries to a list view in which every row is a DepthGraphView. Each
 * row gets the shared maximum and then its entry; a null list gives zero rows.
 */
package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import dk.daldelia.android.investment.model.OrderDepth;

import java.util.List;

public class DepthGraphAdapter extends BaseAdapter {

    private List<OrderDepth> data = null;
    private Context context;
    /**
     * Stays 0 until setDepthGraphMax is called. The setter does not notify the list, so rows
     * already shown keep the old maximum until they are bound again.
     */
    private double maxValue;

    public DepthGraphAdapter(Context context, List<OrderDepth> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public OrderDepth getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // Rows are only ever created here in code, so every recycled view is a DepthGraphView
            // and the cast below holds.
            convertView = new DepthGraphView(context);
        }

        OrderDepth orderDepth = getItem(position);
        DepthGraphView depthGraphView = (DepthGraphView) convertView;
        depthGraphView.setDepthGraphMax(maxValue);
        depthGraphView.setData(orderDepth);
        return convertView;
    }

    public void setDepthGraphMax(double maxValue) {
        this.maxValue = maxValue;
    }
}
