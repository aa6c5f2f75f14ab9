/*
 * Feeds the provider RecyclerView. mProviders holds the full array from setProviders, and
 * mFilteredProviders holds the subset that is shown. getFilter matches the search text against
 * each provider name and passes the result to setFilteredProviders, which tells the callback
 * whether the result is empty. A click on a row reports the provider at that position in the
 * filtered array.
 */
package dk.daldelia.android.paymentagreement.einvoice;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.Provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CreateEfakturaSEAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    public interface Callback {
        void providerSelected(Provider provider);
        void filterResultNoProviders();
        void filterResultWithProviders();
    }

    private Provider[] mProviders;
    private Provider[] mFilteredProviders;
    private Callback callback;

    public CreateEfakturaSEAdapter(final Callback callback) {
        this.callback = callback;
    }

    public void setProviders(final Provider[] providers) {
        mProviders = providers;
        setFilteredProviders(mProviders);
    }

    public void setFilteredProviders(final Provider[] providers) {

        // On an empty result the shown array is left as it was and only the callback is told; the
        // fragment's callback then hides the list. So mFilteredProviders never holds an empty
        // array, and it stays null until a non-empty one arrives.
        if(providers.length == 0) {
            callback.filterResultNoProviders();
        } else {
            callback.filterResultWithProviders();
            mFilteredProviders = providers;
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_agreement_item_provider, parent, false);
        return new ProviderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ProviderViewHolder viewHolder = (ProviderViewHolder) holder;
        viewHolder.providerName.setText(mFilteredProviders[position].getName());
    }

    @Override
    public int getItemCount() {
        // mFilteredProviders is null until the first non-empty array is set, so the list shows
        // zero rows until then.
        return mFilteredProviders == null ? 0 : mFilteredProviders.length;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(final CharSequence newText) {

                List<Provider> filteredProviderList = new ArrayList<>();

                // An empty query brings back the full list. Both branches read mProviders, so
                // setProviders must have been called before filtering.
                if (TextUtils.isEmpty(newText)) {
                    filteredProviderList.addAll(Arrays.asList(mProviders));
                } else {
                    // Both sides are lowercased, so the query "ban" matches a provider named "Bank
                    // AB" because "bank ab" contains "ban".
                    final String filterPattern = newText.toString().toLowerCase();

                    for (Provider provider : mProviders) {
                        if (provider.getName().toLowerCase().contains(filterPattern)) {
                            filteredProviderList.add(provider);
                        }
                    }
                }

                final FilterResults results = new FilterResults();
                results.values = filteredProviderList;
                return results;
            }

            @Override
            protected void publishResults(final CharSequence charSequence, final FilterResults filterResults) {
                // Guard for a missing result. performFiltering above always sets values to a list,
                // which may be empty.
                if(filterResults.values == null) {
                    return;
                }
                final ArrayList<Provider> list = (ArrayList<Provider>) filterResults.values;
                setFilteredProviders(list.toArray(new Provider[list.size()]));
            }
        };
    }

    private class ProviderViewHolder extends RecyclerView.ViewHolder {
        private TextView providerName;

        public ProviderViewHolder(@NonNull View view) {
            super(view);
            providerName = view.findViewById(R.id.name);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The position can be NO_POSITION while a data change is pending, and such
                    // clicks are ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    callback.providerSelected(mFilteredProviders[position]);
                }
            });
        }
    }
}
