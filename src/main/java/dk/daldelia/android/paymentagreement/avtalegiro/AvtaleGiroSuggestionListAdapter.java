/*
 * Binds a list of ValueObjectNewAvtaleGiro suggestions to RecyclerView rows and reports taps back
 * through AvtaleGiroSuggestionListListener. The constructor keeps the caller's list instance, so a
 * host that mutates that list and then calls notifyDataSetChanged changes what the rows show. Each
 * row view is inflated in onCreateViewHolder and filled in onBindViewHolder from the item at its
 * position. When a row is tapped, its holder looks the item up again by layout position.
 */
package dk.daldelia.android.paymentagreement.avtalegiro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.ValueObjectNewAvtaleGiro;

import java.util.ArrayList;
import java.util.List;

public class AvtaleGiroSuggestionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private LayoutInflater mLayoutInflater;

    /**
     * Replaced by the constructor's argument, so the adapter reads the caller's list rather than
     * its own copy.
     */
    private List<ValueObjectNewAvtaleGiro> mDataList = new ArrayList<>();

    private AvtaleGiroSuggestionListListener mAvtaleGiroSuggestionListListener;

    private BankConfiguration mBankConfiguration;

    public AvtaleGiroSuggestionListAdapter(Context context, List<ValueObjectNewAvtaleGiro> dataList, final AvtaleGiroSuggestionListListener avtaleGiroSuggestionListListener)
    {
        mDataList = dataList;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAvtaleGiroSuggestionListListener = avtaleGiroSuggestionListListener;
        // Shared configuration, used here only to format the amount limit when a row is bound.
        mBankConfiguration = MobilebankConfiguration.getInstance();
    }

    /**
     * Copies the given items into the held list; it does not notify the RecyclerView, so the
     * caller has to trigger the redraw.
     */
    public void setDataList(List<ValueObjectNewAvtaleGiro> dataList)
    {
        mDataList.clear();
        mDataList.addAll(dataList);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final View view = mLayoutInflater.inflate(R.layout.payment_agreement_avtale_giro_suggestion_list_item, parent, false);
        return new SuggestionItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        final SuggestionItemViewHolder viewHolder = (SuggestionItemViewHolder) holder;
        final ValueObjectNewAvtaleGiro avtaleGiro = mDataList.get(position);

        viewHolder.primaryLeft.setText(avtaleGiro.getCollectionText());

        // A suggestion without an amount limit gets an empty right-hand text, so a null limit
        // never reaches formatAmount.
        final String amountString;
        if (avtaleGiro.getAmountLimit() != null)
        {
            amountString = mBankConfiguration.formatAmount(avtaleGiro.getAmountLimit(), false);
        }
        else
        {
            amountString = "";
        }

        viewHolder.primaryRight.setText(amountString);
    }

    @Override
    public int getItemCount()
    {
        return mDataList.size();
    }

    public class SuggestionItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView primaryLeft;
        public TextView primaryRight;
        public TextView secondaryLeft;
        public TextView secondaryRight;

        public SuggestionItemViewHolder(View itemView)
        {
            super(itemView);
            primaryLeft = (TextView) itemView.findViewById(R.id.primaryLeft);
            primaryRight = (TextView) itemView.findViewById(R.id.primaryRight);
            secondaryLeft = (TextView) itemView.findViewById(R.id.secondaryLeft);
            secondaryRight = (TextView) itemView.findViewById(R.id.secondaryRight);

            // The whole row is the click target; onClick below works out which item was tapped.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // Uses getLayoutPosition at tap time rather than a position captured at bind time, so
            // the item passed on matches the row the user sees.
            mAvtaleGiroSuggestionListListener.onSuggestionClicked(mDataList.get(getLayoutPosition()));
        }
    }

    public interface AvtaleGiroSuggestionListListener
    {
        /**
         * Receives the tapped suggestion object itself, not its index.
         */
        void onSuggestionClicked(ValueObjectNewAvtaleGiro avtaleGiro);
    }
}
