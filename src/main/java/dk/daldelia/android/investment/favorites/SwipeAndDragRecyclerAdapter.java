package dk.daldelia.android.investment.favorites;

/**
 * An adapter whose rows can be dragged to another position.
 */
public interface SwipeAndDragRecyclerAdapter {

    void onItemMoved(int fromPosition, int toPosition);
}
