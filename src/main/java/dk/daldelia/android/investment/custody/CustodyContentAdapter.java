/*
 * Renders the asset rows of the grouped custody content list; the base adapter handles groups and
 * their special rows. getDataView reuses or inflates a row view and reads the CustodyAsset at the
 * position. It fills the security name, quantity, value in default currency and price, clearing
 * each value that is missing. When a security is present, it also sets a timeliness icon and the
 * intraday change. The icon and the change text share one colour, taken from the change factor or
 * a neutral zero colour.
 */
package dk.daldelia.android.investment.custody;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.model.CustodyAsset;
import dk.daldelia.android.investment.ui.AbstractGroupListAdapter;

public class CustodyContentAdapter extends AbstractGroupListAdapter<CustodyAssetListItem, CustodyAssetGroupItem> {

    private static final String TAG = CustodyContentAdapter.class.getSimpleName();

    @Override
    public View getDataView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();

        Log.d(TAG, String.format("getView position: %s, convertView null?: %s", position, convertView == null));

        // Inflation and text switcher setup happen only for new views; a recycled view already has
        // both.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.custody_content_list_item, parent, false);

            // Configure text switchers
            TextSwitcherHelper.configureSubViews(convertView.findViewById(R.id.investment_custodies_list_item_change),
                    R.style.ListText_MultiLine_Secondary,
                    Gravity.CENTER_VERTICAL);
        }

        // Assumes the item at this position is an asset row; divider, loader and no-content rows
        // have no asset.
        CustodyAsset custodyAsset = getItem(position).getCustodyAsset();

        // Title
        TextView nameTextView = ViewHolder.getTextView(convertView, R.id.investment_custodies_list_item_name);
        // A missing security yields null text, which clears the name left over from a recycled
        // row.
        nameTextView.setText(custodyAsset.getSecurity() != null ? custodyAsset.getSecurity().getName() : null);

        // Quantity
        TextView qantityTextView = ViewHolder.getTextView(convertView, R.id.investment_custodies_list_item_quantity);
        // Shows the localized label, a colon and the localized quantity, e.g. "<label>: 10".
        qantityTextView.setText(context.getString(R.string.investment_number_label)+": "+custodyAsset.getQuantity().getLocalizedQuantity());

        // Value (deposit value)
        TextView valueTextView = (TextView) ViewHolder.get(convertView, R.id.investment_custodies_list_item_value);
        // When no value is present the view's text is cleared.
        if (custodyAsset.getValueDefaultCurrency() != null) {
            valueTextView.setText(custodyAsset.getValueDefaultCurrency().getLocalizedValueWithCurrency());
        } else {
            valueTextView.setText(null);
        }

        // Price
        TextView priceTextView = (TextView) ViewHolder.get(convertView, R.id.investment_custodies_list_item_price);
        if (custodyAsset.getSecurity() != null && custodyAsset.getSecurity().getValue() != null) {
            priceTextView.setText(custodyAsset.getSecurity().getValue().getLocalizedValueWithCurrency());
        } else {
            priceTextView.setText(null);
        }

        if (custodyAsset.getSecurity() != null) {
            // Starts from the neutral zero colour and switches to the factor colour only when an
            // intraday change exists; the icon and the change text both use this colour.
            Integer changeColor = ContextCompat.getColor(context, R.color.color_number_zero);
            if (custodyAsset.getSecurity().getIntradayChange() != null) {
                changeColor = ColorHelper.getFactorColor(context, custodyAsset.getSecurity().getIntradayChange().getFactor());
            }

            // Timeliness indicator
            ImageView timelinessIndicator = (ImageView) convertView.findViewById(R.id.timelinessIndicator);
            // The icon depends on the security's delay and is tinted with the change colour.
            timelinessIndicator.setImageDrawable(TimelinessHelper.getTimelinessDrawable(context, custodyAsset.getSecurity().getDelay(), changeColor));

            // Change gain/loss
            TextSwitcher gainLoss = (TextSwitcher) ViewHolder.get(convertView, R.id.investment_custodies_list_item_change);
            // No change is shown for closing prices or when there is no intraday change.
            if (custodyAsset.isClosingPrice() || custodyAsset.getSecurity().getIntradayChange() == null) {
                gainLoss.setVisibility(View.GONE);
            } else {
                String changeText = null;
                // Same sign rule as the overview list: a positive factor gets a leading plus,
                // while zero and negative factors are shown as formatted.
                if (custodyAsset.getSecurity().getIntradayChange().getFactor().getFactor() <= 0) {
                    changeText = custodyAsset.getSecurity().getIntradayChange().getFactor().getLocalizedWithPercent();
                } else {
                    changeText = "+" + custodyAsset.getSecurity().getIntradayChange().getFactor().getLocalizedWithPercent();
                }
                gainLoss.setText(changeText);
                gainLoss.setVisibility(View.VISIBLE);
            }
            // The colour is applied even when the switcher is hidden.
            ColorHelper.setTextColorDirect(gainLoss, changeColor);
        }
        return convertView;
    }

    @Override
    protected int getSubViewTypeCount() {
        // Reports a single layout for data rows.
        return 1;
    }
}
