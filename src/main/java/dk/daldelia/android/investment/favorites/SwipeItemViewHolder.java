package dk.daldelia.android.investment.favorites;

import android.view.View;

/**
 * A row that can be swiped aside: the swipe view moves away and uncovers the action view.
 */
public interface SwipeItemViewHolder {

    View getSwipeView();

    View getActionView();

    /**
     * Called when the swipe is complete.
     */
    void onItemSwiped();
}
