package dk.daldelia.android.wallet;

import android.view.View;

/**
 * Click callbacks for the rows of a RecyclerView, reported with the row's adapter position.
 */
public class RecyclerItemClickListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onLongItemClick(View view, int position);
    }
}
