/*
 * Feeds a RecyclerView with one row per MarketIndex, taken from an array supplied at construction
 * and held for the adapter's life. onCreateViewHolder inflates a row and prepares its change
 * switcher, the ViewHolder looks up the row's child views once, and onBindViewHolder fills them
 * from the index at the bound position. getItemCount, getItem and binding all read the array
 * directly, so it must not be null.
 */
package dk.daldelia.android.investment.market;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.currency.DrawableFlags;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.model.MarketIndex;

/**
 * View adapter for MarketIndex objects
 */
public class MarketIndexAdapter extends RecyclerView.Adapter<MarketIndexAdapter.ViewHolder> {

    private MarketIndex[] data = null;
    private Context context = null;

    public MarketIndexAdapter(Context context, MarketIndex[] data) {
        this.context = context;
        this.data = data;
    }

    public MarketIndex[] getData() {
        return data;
    }

    public MarketIndex getItem(int position) {
        // There is no bounds check, so position must lie in 0 to length - 1 or an
        // ArrayIndexOutOfBoundsException is thrown.
        return data[position];
    }

    @Override
    public int getItemCount() {
        return data.length;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.markets_list_item, parent, false);
        // The switcher's sub-views are configured once per inflated row, not on every bind, so
        // recycled rows keep this setup; the style, the 0x10 value and the direction are passed to
        // TextSwitcherHelper as they stand.
        TextSwitcherHelper.configureSubViews(v.findViewById(R.id.investment_markets_list_item_change), R.style.ListText_MultiLine_Primary, 0x10, TextSwitcherHelper.TextDirection.RIGHT);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MarketIndex index = data[position];
        holder.nameTextView.setText(index.getName());

        // The value view is null-checked because the ViewHolder may not find it in the layout; a
        // missing value writes an empty string so a recycled row drops the previous index's value.
        TextView v = holder.valueTextView;
        if (v != null) {
            v.setText(index.getValue() != null ? index.getValue().getLocalizedValueWithCurrency() : "");
        }

        TextSwitcher c = holder.changeTextView;
        // A factor of 0.0 or below is shown with its localized text unchanged, and a positive
        // factor such as 0.012 gets a "+" in front; when the change or its factor is missing, the
        // switcher is left untouched.
        if (c != null && index.getIntradayChange() != null && index.getIntradayChange().getFactor() != null) {
            double factor = index.getIntradayChange().getFactor().getFactor();
            if (factor <= 0.0)
                c.setText(index.getIntradayChange().getFactor().getLocalizedWithPercent());
            else
                c.setText("+" + index.getIntradayChange().getFactor().getLocalizedWithPercent());
            ColorHelper.setTextColor(context, c, factor);
        }
        // The flag is resolved from the index's ISO country code, so getCountryCode must return
        // non-null for every index.
        holder.flagView.setImageResource(DrawableFlags.getFlagResource(index.getCountryCode().getIsoCountryCode()));

    }

    @Override
    public long getItemId(int position) {
        // The row's position serves as its id.
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView nameTextView;
        public TextView valueTextView;
        public TextSwitcher changeTextView;
        public ImageView flagView;

        /**
         * Child views are looked up here once per row so binding does not search the view tree
         * again; name and flag are used without null checks when binding, while value and change
         * are checked.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.investment_markets_list_item_name);
            valueTextView = itemView.findViewById(R.id.investment_markets_list_item_value);
            changeTextView = itemView.findViewById(R.id.investment_markets_list_item_change);
            flagView = itemView.findViewById(R.id.investment_markets_list_item_flag);
        }

    }

}
