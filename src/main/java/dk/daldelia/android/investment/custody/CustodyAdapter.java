/*
 * Feeds a RecyclerView with an array of CustodyDetailsModel rows and passes row taps to a
 * listener. setCustodyDetailsModels swaps in a new array and rebinds every row. A null array
 * counts as zero rows. Each ViewHolder looks up its name, value, id and change views once.
 * onBindViewHolder fills those views from the model at the position: the change is shown with an
 * explicit plus for gains and coloured by its factor. It also attaches a click listener that
 * reports that row's model.
 */
package dk.daldelia.android.investment.custody;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.model.CustodyDetailsModel;

/**
 * Recycler view adapter for the list of custodies.
 * 
 */
public class CustodyAdapter extends  RecyclerView.Adapter<CustodyAdapter.ViewHolder> {

    /**
     * Called with the model of the tapped row.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(CustodyDetailsModel cm);
    }

    /**
     * Null until the first setCustodyDetailsModels call; getItemCount reports 0 in that state, so
     * no row is bound against a null array.
     */
    private CustodyDetailsModel[] custodyDetailsModels = null;

    private final OnItemSelectedListener onItemSelectedListener;
    
    public CustodyAdapter(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Keeps the caller's array itself and refreshes all rows; passing null empties the list.
     */
    public void setCustodyDetailsModels(CustodyDetailsModel[] custodyDetailsModels) {
    	this.custodyDetailsModels = custodyDetailsModels;
        notifyDataSetChanged();
    }

    /**
     * No bounds check; callers must pass a position below getItemCount.
     */
    public CustodyDetailsModel getItem(int position) {
    	return custodyDetailsModels[position];
    }

	@Override
	public int getItemCount() {
		int count = 0;
		if(custodyDetailsModels != null){
			count = custodyDetailsModels.length;
		}
		return count;
	}
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custody_overview_list_item, viewGroup, false);
        return new ViewHolder(v, onItemSelectedListener);
    }



	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		
        // Captured as final so the click listener created below reports this exact model.
        final CustodyDetailsModel item = getItem(position);
        holder.nameTextView.setText(item.getName());

        // Total value
        if (holder.valueTextView != null && item.getDepositValue()!=null){
            holder.valueTextView.setText(item.getDepositValue().getLocalizedValueWithCurrency());
        }

        // ID text

        final TextView idTextView = holder.idTextView;
        // The id is cleared when empty, so a recycled row does not show the previous custody's id.
        if (!TextUtils.isEmpty(item.getDisplayId())) {
            idTextView.setText(item.getDisplayId());
        } else if (idTextView != null) {
            idTextView.setText("");
        }

        final TextSwitcher changeView = holder.changeTextView;
        // The change is shown only when both the intraday change and its factor are present;
        // otherwise the switcher is blanked below.
        if (changeView != null && item.getIntradayChange()!=null && item.getIntradayChange().getFactor()!=null) {
            // +/- sign
            double factor = item.getIntradayChange().getFactor().getFactor();
            // Gains get an explicit plus, e.g. a positive factor renders as "+" followed by its
            // localized percent; zero and losses get no added sign.
            if (factor<=0) {
                changeView.setText(item.getIntradayChange().getFactor().getLocalizedWithPercent());
            } else {
                changeView.setText("+" + item.getIntradayChange().getFactor().getLocalizedWithPercent());
            }
            // The text colour is chosen from the same factor, so sign and colour stay consistent.
            ColorHelper.setTextColor(holder.itemView.getContext(), changeView, factor);
        } else if (changeView != null) {
            // setCurrentText replaces the shown text without the switcher's animation, clearing a
            // recycled row's old change.
            changeView.setCurrentText("");
        }

        // A new listener is set on every bind so a recycled row reports its current item; taps are
        // ignored when no listener was supplied.
        holder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onItemSelectedListener != null) {
                            onItemSelectedListener.onItemSelected(item);
                        }
                    }

                }
        );	

	}
	
    @Override
    public long getItemId(int position) {
        // The row id is just its position.
        return position;
    }

	
    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameTextView;
        public TextView valueTextView;
        public TextView idTextView;
        public TextSwitcher changeTextView;
        /**
         * Runs once per inflated row, so the view lookups and text switcher setup are not repeated
         * on every bind.
         */
        public ViewHolder(View v, final OnItemSelectedListener onItemSelectedListener) {
            super(v);
            nameTextView = (TextView) v.findViewById(R.id.investment_custodies_list_item_name);
            valueTextView = (TextView) v.findViewById(R.id.investment_custodies_list_item_value);
            idTextView = (TextView) v.findViewById(R.id.investment_custodies_list_item_id);
            changeTextView = (TextSwitcher) v.findViewById(R.id.investment_custodies_list_item_change);
            // Configure text switchers
            TextSwitcherHelper.configureSubViews(v.findViewById(R.id.investment_custodies_list_item_change),
            		R.style.ListText_MultiLine_Secondary, Gravity.CENTER_VERTICAL);
        }
        
    }
}
