package dk.daldelia.android.paymentagreement;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder for the load-more footer row. Both ids are resolved through the dk.daldelia.android R class,
 * not this package's R.
 */
public class ViewHolderFooter extends RecyclerView.ViewHolder {
    public View loadMoreProgress;
    public TextView footerLabel;

    public ViewHolderFooter(View view) {
        super(view);
        loadMoreProgress = view.findViewById(dk.daldelia.android.R.id.loadMoreProgress);
        footerLabel = (TextView) view.findViewById(dk.daldelia.android.R.id.load_more_footer_text);
    }
}
