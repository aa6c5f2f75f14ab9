/*
 * Holds the progress view and label of a list's load-more footer row, finding them once when the
 * holder is created so binding can reuse them.
 */
package dk.daldelia.android.sharedpayment.form;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.R;

public class ViewHolderFooter extends RecyclerView.ViewHolder {
    public View loadMoreProgress;
    public TextView footerLabel;
    public ViewHolderFooter(View itemView) {
        super(itemView);
        loadMoreProgress = itemView.findViewById(R.id.loadMoreProgress);
        footerLabel = itemView.findViewById(R.id.load_more_footer_text);
    }
}
