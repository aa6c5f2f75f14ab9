/*
 * ListView adapter that renders dividends as date and amount rows. It reuses convertView and finds
 * the views through ViewHolder. addItems appends to the list given at construction and refreshes
 * the view.
 */
package dk.daldelia.android.investment.security;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.Dividend;

import java.util.ArrayList;
import java.util.List;

public class DividendsAdapter extends BaseAdapter {
    private Context context;
    private List<Dividend> data = null;

    public DividendsAdapter(Context context, List<Dividend> data)
    {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so getView is never called for it.
        return data == null? 0 : data.size();
    }

    public void addItems(ArrayList<Dividend> items)
    {
        // Ignored if either list is null. Because data is the caller's list rather than a copy,
        // appended items also appear in the caller's list.
        if (data == null || items == null)
            return;

        data.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public Dividend getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null)
            rowView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dividends_list_item, parent, false);

        final Dividend dividend = getItem(position);

        // A missing date or amount is shown as empty text, which also clears a value left over
        // from a recycled row.
        ViewHolder.getTextView(rowView, R.id.dividendDate).setText(dividend.getDate() == null? "" : dividend.getDate().getDisplayValue());
        TextView textView = ViewHolder.getTextView(rowView, R.id.dividend);
        if (dividend.getAmount() != null)
            textView.setText(dividend.getAmount().getLocalizedValueWithCurrency());
        else
            textView.setText("");

        return rowView;
    }
}
