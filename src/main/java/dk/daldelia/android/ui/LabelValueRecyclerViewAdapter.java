/*
 * Binds a list of label-value pairs to a RecyclerView, giving every pair the same label and value
 * row layout. The list sits in a public field and may be null, which shows no items. The adapter
 * sends no change notifications of its own.
 */
package dk.daldelia.android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.R;
import dk.daldelia.android.model.LabelValuePair;

import java.util.List;

public class LabelValueRecyclerViewAdapter extends RecyclerView.Adapter<LabelValueRecyclerViewAdapter.ViewHolder> {

  public List<LabelValuePair> mList;

  public LabelValueRecyclerViewAdapter(List<LabelValuePair> aList){
    mList = aList;
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    // Inflating against the parent without attaching lets the row take the parent's layout
    // parameters, while the RecyclerView attaches it itself.
    View view = layoutInflater.inflate(R.layout.label_value_row, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    LabelValuePair labelValue = mList.get(position);

    // Null fields are cleared, so a recycled holder does not keep the text it last showed for them.
    if (labelValue.getLabel() != null){
      holder.label.setText(labelValue.getLabel());
    } else {
      holder.label.setText("");
    }

    if (labelValue.getValue() != null){
      holder.value.setText(labelValue.getValue());
    } else {
      holder.value.setText("");
    }
  }

  @Override
  public int getItemCount() {
    return mList == null ? 0 : mList.size();
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    public TextView label;
    public TextView value;

    public ViewHolder(View itemView){
      super(itemView);
      // The two row views are looked up once per holder and reused on each bind.
      label = itemView.findViewById(R.id.rowLabel);
      value = itemView.findViewById(R.id.rowValue);
    }
  }
}
