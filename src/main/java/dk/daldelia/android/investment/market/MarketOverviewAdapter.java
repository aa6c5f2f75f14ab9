/*
 * Backs a ListView of SecurityModel rows, copying the given list into its own ArrayList so
 * addItems can append without touching the caller's list. getView reuses or inflates a row from
 * the search-list layout, then sets the favorite icon, name, ISIN, value, a timeliness icon tinted
 * by the intraday change and the signed change text with its color. FavoritesArchive is asked on
 * every draw, so favorite marks follow its state when the row is drawn. Positions serve as item
 * ids.
 */
package dk.daldelia.android.investment.market;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.integration.FavoritesArchive;
import dk.daldelia.android.investment.model.Factor;
import dk.daldelia.android.investment.model.SecurityModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter holding the securities shown in the market overview
 */
public class MarketOverviewAdapter extends BaseAdapter {

    private ArrayList<SecurityModel> data = null;
    private Context context = null;

    public MarketOverviewAdapter(Context context, List<SecurityModel> securities) {
        this.context = context;
        // The constructor copies the list, so securities must be non-null; ArrayList.addAll throws
        // NullPointerException on null.
        data = new ArrayList<SecurityModel>();
        data.addAll(securities);
    }

    /**
     * Returns the internal list itself, so callers that change it also change what the adapter
     * shows, without any notifyDataSetChanged call.
     */
    public ArrayList<SecurityModel> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * A null items list is ignored; otherwise the items are appended after the existing rows and
     * the list is told to redraw.
     */
    public void addItems(ArrayList<SecurityModel> items) {
        if (data != null && items != null) {
            data.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public SecurityModel getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is a recycled row, so every field below must be set on each call or it would
        // keep the previous security's values.
        View view = convertView;
        if (view == null) {
            // Create a new view if it is not already available
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.security_search_list_item, parent, false);
        }

        // Set progress indicator not visible - this is not used here
        ViewHolder.get(view, R.id.searchItemProgressIndicator).setVisibility(View.GONE);

        SecurityModel security = getItem(position);

        // Setup the view
        ImageView image = (ImageView) ViewHolder.get(view, R.id.investment_favorite_icon);
        // The icon is shown only when the archive marks this security's id as a favorite and
        // hidden otherwise, so a recycled row loses an earlier mark.
        if (image != null && FavoritesArchive.getInstance().isFavorite(security.getId())) {
            image.setVisibility(View.VISIBLE);
        }
        else {
            image.setVisibility(View.GONE);
        }
        ViewHolder.getTextView(view, R.id.investment_search_list_item_name).setText(security.getName());
        ViewHolder.getTextView(view, R.id.investment_search_list_item_isin).setText(security.getIsin());
        TextView valueTextView = ViewHolder.getTextView(view, R.id.investment_search_list_item_value);
        // A missing value writes an empty string, clearing whatever a recycled row showed.
        if (security.getValue() != null) {
            valueTextView.setText(security.getValue().getLocalizedValueWithCurrency());
        }
        else {
            valueTextView.setText("");
        }

        // Setup the timeliness indicator
        Integer colorId = context.getResources().getColor(R.color.color_number_zero);
        if (security.getIntradayChange() != null) {
            Factor f = security.getIntradayChange().getFactor();
            colorId = ColorHelper.getFactorColor(context, f);
        }
        ImageView timelinessIndicator = view.findViewById(R.id.timelinessIndicator);
        // The drawable is built from the security's delay and the color chosen above.
        Drawable d = TimelinessHelper.getTimelinessDrawable(context, security.getDelay(), colorId);
        timelinessIndicator.setImageDrawable(d);

        // Setup the change data
        TextView changeTextView = ViewHolder.getTextView(view, R.id.investment_search_list_item_change);
        // A factor of 0.0 or below is shown as localized, and a positive one such as 0.025 gets a
        // "+" prefix.
        if (security.getIntradayChange() != null && security.getIntradayChange().getFactor() != null) {
            if (security.getIntradayChange().getFactor().getFactor() <= 0.0)
                changeTextView.setText(security.getIntradayChange().getFactor().getLocalizedWithPercent());
            else
                changeTextView.setText("+" + security.getIntradayChange().getFactor().getLocalizedWithPercent());
            setTextColor(changeTextView, security.getIntradayChange().getFactor().getFactor());
        }
        // The change text is hidden whenever there is no intraday change factor, so a reused row does not
        // show another security's change.
        if (security.getIntradayChange() == null || security.getIntradayChange().getFactor() == null)
            changeTextView.setVisibility(View.GONE);
        else
            changeTextView.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Set the textview color depending on the value
     */
    private void setTextColor(TextView view, double change) {
        // Zero is neither below nor above 0.0, so -0.5 gives the negative color, 1.2 the positive
        // one and exactly 0.0 keeps the zero color.
        int colorId = R.color.color_number_zero;
        if (change < 0.0)
            colorId = R.color.color_number_negative;
        else if (change > 0.0)
            colorId = R.color.color_number_positive;
        view.setTextColor(context.getResources().getColor(colorId));
    }

}
