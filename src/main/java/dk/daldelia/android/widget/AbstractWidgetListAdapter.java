package dk.daldelia.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list adapter for widget item views.
 * <p>
 * Usage, call {@link #setItems(Object[])} to display items. It is not possible
 * to add or remove items.
 * <p>
 * It supports notifying when the dataset changes (e.g. a new items are set, see
 * {@link #addOnDatasetChangedListener(OnDatasetChangedListener)} for details.
 * <p>
 * Register with {@link #setOnItemSelectedListener(OnItemSelectedListener)} to
 * know when an item is selected by the user.
 * <p>
 * The view may be associated with a different layout, based on position, by
 * overriding {@link #getLayoutResource(int)}.
 *
 * @param <T> the type of the items
 */
public abstract class AbstractWidgetListAdapter<T> {

    private final int mItemLayoutResource;
    private final Context mContext;
    protected List<T> mItems;
    /**
     * Registering the same listener twice has no effect, and one remove call unregisters it.
     */
    private Set<OnDatasetChangedListener> mDatasetChangedListeners;
    OnItemSelectedListener<T> mOnItemSelectedListener;

    /**
     * Construct this adapter with no items and set them at a later time with
     * {@link #setItems(Object[])}
     *
     * @param itemLayoutResource
     * @param context
     */
    public AbstractWidgetListAdapter(int itemLayoutResource, Context context) {
        this(new ArrayList<T>(), itemLayoutResource, context);
    }

    /**
     * Construct this adapter with a set of items
     *
     * @param items
     * @param itemLayoutResource
     * @param context
     */
    public AbstractWidgetListAdapter(T[] items, int itemLayoutResource, Context context) {
        // The array is copied into an ArrayList, so later writes to the caller's array do not
        // change the adapter. This also gives a list that is not fixed-size like Arrays.asList.
        this((items != null) ? new ArrayList<T>(Arrays.asList(items)) : new ArrayList<T>(), itemLayoutResource, context);
    }

    /**
     * Constructs this adapter with a list of items
     *
     * @param items              the items to display
     * @param itemLayoutResource the default layout id
     * @param context            context
     */
    public AbstractWidgetListAdapter(List<T> items, int itemLayoutResource, Context context) {
        // This list is kept by reference, so changes made through it elsewhere show up here only
        // after notifyDatasetChanged().
        mItems = items;
        mItemLayoutResource = itemLayoutResource;
        mContext = context;
        mDatasetChangedListeners = new HashSet<>();
    }

    /**
     * When an item is selected by the user
     * {@link OnItemSelectedListener#onItemSelected(View, Object)} is called
     *
     * @param listener the selection listener callback
     */
    public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
        mOnItemSelectedListener = listener;
    }

    /**
     * Register listener to know when the dataset changes
     *
     * @param listener
     */
    public void addOnDatasetChangedListener(OnDatasetChangedListener listener) {
        mDatasetChangedListeners.add(listener);
    }

    /**
     * Remove a {@link OnDatasetChangedListener}
     *
     * @param listener the listener to remove
     */
    public void removeOnDatasetChangedListener(OnDatasetChangedListener listener) {
        mDatasetChangedListeners.remove(listener);
    }

    /**
     * Set a new list of items to be displayed
     *
     * @param items the items to display
     */
    public void setItems(T[] items) {
        // A null array is treated as empty. Listeners are notified even when the content is
        // unchanged.
        mItems = (items != null) ? new ArrayList<>(Arrays.asList(items)) : new ArrayList<T>();

        notifyDatasetChanged();
    }

    /**
     * Notifies listeners, that the dataset has changed and the UI associated with
     * this list should update its UI.
     */
    public void notifyDatasetChanged() {
        // Iteration order is unspecified. Adding or removing listeners from inside
        // onDatasetChanged throws ConcurrentModificationException.
        for (OnDatasetChangedListener listener : mDatasetChangedListeners) {
            listener.onDatasetChanged();
        }
    }

    /**
     * Returns the number of items in the dataset
     *
     * @return the number of items in the list
     */
    public int getCount() {
        // Reports 0 for a null list, but getItem does not guard against null.
        return (mItems != null) ? mItems.size() : 0;
    }

    /**
     * Returns the view item at the given position in the list of items
     *
     * @param position the absolute position in the dataset (0 is the first
     *                 element, 1 the second, and so on
     * @return the item
     */
    public T getItem(int position) {
        // Positions outside 0 to getCount()-1 throw IndexOutOfBoundsException.
        return mItems.get(position);
    }


    /**
     * Gets the context
     *
     * @return the context given to this adapter
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Gets the view associated with this items.
     * It get the view, binds all the data and is ready to be added to container.
     *
     * @param container The container to be associated with.
     * @param position  the position of the item
     * @return the view
     */
    public final View getView(ViewGroup container, int position) {
        //inflate the item view
        View view = LayoutInflater.from(getContext()).inflate(getLayoutResource(position), container, false);
        //get the item associated with the position
        final T item = getItem(position);
        //bind the item to the view
        onBindView(view, item, position);

        //if a listener is registered, get know when the view is clicked and if so, call the listener
        if (mOnItemSelectedListener != null) {
            // Each call inflates a new view; nothing is recycled. The click listener is wired only
            // if one is registered before this call, and it captures the item rather than the
            // position, so existing views keep reporting their original item after setItems.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnItemSelectedListener<T> listener = mOnItemSelectedListener;
                    if (listener != null) {
                        listener.onItemSelected(v, item);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Gets the layout resource id of the layout associated with the item
     * <code>position</code>
     *
     * @param position a position in the adapter. 0 = first item, 1 second and so on-wards
     * @return a layout id
     */
    protected int getLayoutResource(int position) {
        // Every position uses the constructor's layout unless overridden.
        return mItemLayoutResource;
    }

    /**
     * Responsible for binding the <code>item</code>,to the <code>view</code>,
     * setting the correct values of the item on the view
     *
     * @param view     the view associated with the item
     * @param item     the model view to be bound
     * @param position the position in the list. 0 = first, 1 second etc.
     */
    public abstract void onBindView(View view, T item, int position);


    /**
     * Callback interface when the dataset changes
     */
    public interface OnDatasetChangedListener {

        void onDatasetChanged();
    }

    /**
     * Callback interface when an item is selected by the user
     *
     * @param <T> the type of the element
     */
    public interface OnItemSelectedListener<T> {

        /**
         * Called when the item is selected by the user
         *
         * @param view the view selected by the user,
         *             When this view is created, it calls {@link AbstractWidgetListAdapter#onBindView(View, Object, int)}
         *             with the particular item. this item is associated with the view
         * @param item a reference to the item, that was sent to {@link AbstractWidgetListAdapter#onBindView(View, Object, int)}
         *             method.
         */
        void onItemSelected(View view, T item);
    }


}
