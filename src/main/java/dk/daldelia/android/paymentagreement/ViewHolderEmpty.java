/*
 * Row holder for the empty state, which looks up the R.id.empty text view once when the holder is
 * created.
 */
package dk.daldelia.android.paymentagreement;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHolderEmpty extends RecyclerView.ViewHolder {
    public TextView text;

    public ViewHolderEmpty(View itemView) {
        super(itemView);
        text = (TextView) itemView.findViewById(R.id.empty);
    }

}
