/*
 * Shows spending categories as an expandable RecyclerView list. Tapping a closed category closes
 * any open one and inserts its subcategory rows directly below it, and tapping an open category
 * removes those rows. setCategories rebuilds the adapter's flat list from Category objects and
 * shows or hides an empty label, but it is ignored until onActivityCreated has created the
 * adapter. Expansion state is kept in the view models. A category whose subcategory list is null
 * currently has its rows in the flat list, while a non-null list holds the rows that are hidden.
 * Clicks go to the hosting activity, which must implement Callback. A scroll flag makes
 * subcategory barometers animate only while the list is at rest.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.Category;
import dk.daldelia.android.accounttransaction.model.SubCategory;
import dk.daldelia.android.accounttransaction.spendingoverview.barometer.SpendingOverviewBarometer;
import dk.daldelia.android.accounttransaction.spendingoverview.barometer.SpendingOverviewCircle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SpendingOverviewListFragment extends AbstractTaskFragment {

    /**
     * These values are both the RecyclerView view types and the type tag stored in each view
     * model; categoryCollapse relies on the subcategory tag to find which rows to remove.
     */
    private static final int VIEW_TYPE_CATEGORY = 1;
    private static final int VIEW_TYPE_SUBCATEGORY = 2;

    private Callback mListener;

    private SpendingRecyclerAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Written by the scroll listener and read in onBindViewHolder.
     */
    private boolean isScrolling;

    public interface Callback {
        void onCategorySelected(int categoryPosition);

        void onSubCategorySelected(SubCategory[] subCategories, int subCategoryPosition);
    }

    public static SpendingOverviewListFragment newInstance() {
        return new SpendingOverviewListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.spending_overview_list_fragment, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement Callback, or this cast throws.
        mListener = (SpendingOverviewListFragment.Callback) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRecyclerView = (RecyclerView) getView().findViewById(R.id.spending_overview_recyclerview);

        // use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // item animator
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // use the adapter
        if (mAdapter == null) {
            // The adapter is created only once per fragment instance, so a repeated
            // onActivityCreated attaches the existing adapter, with its current list, to the new
            // RecyclerView.
            mAdapter = new SpendingRecyclerAdapter();
        }
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Dragging and settling both count as scrolling; only the idle state clears the
                // flag.
                boolean scroll = (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) ?
                        true : false;

                isScrolling = scroll;
            }
        });
    }

    /**
     * Does nothing before onActivityCreated. Otherwise it replaces every row with collapsed
     * category rows, so any expansion is lost. categories must be non-null, and the layout must
     * contain the android.R.id.empty TextView.
     */
    public void setCategories(Category[] categories) {
        if (mAdapter == null) return;
        mAdapter.setCategories(categories);

        TextView emptyView = (TextView) getView().findViewById(android.R.id.empty);
        if (mAdapter.getItemCount() == 0) {
            emptyView.setText(R.string.spendingoverview_empty_label);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

    }

    /**
     * Each category becomes one row, and its subcategory rows are kept on that row instead of in
     * the returned list, so every category starts collapsed. For example, two categories with
     * three and one subcategories give a list of two rows.
     */
    private ArrayList<SpendingOverviewCategoryItemViewModel> convertToItemViewModel(Category[] categories) {
        ArrayList<SpendingOverviewCategoryItemViewModel> mainCategories = new ArrayList<SpendingOverviewCategoryItemViewModel>();

        for (Category category : categories) {

            SpendingOverviewCategoryItemViewModel vm = new SpendingOverviewCategoryItemViewModel(VIEW_TYPE_CATEGORY,
                    category.getCategoryId(), category.getLabel(), category.getIcon(), category.getAmount().getLocalizedValue(),
                    category.getBarometer());

            ArrayList<SpendingOverviewCategoryItemViewModel> subCategories = new ArrayList<SpendingOverviewCategoryItemViewModel>();
            for (SubCategory subCategory : category.getSubCategories()) {
                SpendingOverviewCategoryItemViewModel subVm = new SpendingOverviewCategoryItemViewModel(VIEW_TYPE_SUBCATEGORY,
                        subCategory.getCategoryId(), vm, subCategory.getLabel(), subCategory.getIcon(),
                        subCategory.getAmount().getLocalizedValue(), subCategory.getBarometer());

                subCategories.add(subVm);
            }
            vm.setSubCategories(subCategories);
            // The original SubCategory array is kept because the view-model subcategory list is
            // nulled on expand and rebuilt on collapse, while the subcategory callback needs the
            // model objects.
            vm.setNonModifiedSubCategories(category.getSubCategories());

            mainCategories.add(vm);
        }

        return mainCategories;
    }

    /**
     * Expects a View visibility constant and does nothing if the container id is not found.
     */
    public void showListFragment(int visibility) {
        View view = findViewById(R.id.spending_overview_list_container);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private class SpendingRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * A flat list of category rows, with the one open category followed directly by its
         * subcategory rows; it is null until setCategories runs.
         */
        private ArrayList<SpendingOverviewCategoryItemViewModel> list;

        // Provide a reference to the views for each data item
        public class ViewHolderSubCategory extends RecyclerView.ViewHolder implements View.OnClickListener {
            private SpendingOverviewCircle circle;
            private SpendingOverviewBarometer barometer;
            private TextView subCategoryNameView;
            private TextView amountView;

            public ViewHolderSubCategory(View v) {
                super(v);

                v.setOnClickListener(this);
                circle = (SpendingOverviewCircle) v.findViewById(R.id.spendingOverviewCircle);
                barometer = (SpendingOverviewBarometer) v.findViewById(R.id.spendingOverviewBarometer);
                subCategoryNameView = (TextView) v.findViewById(R.id.spendingOverviewSubCategoryName);
                amountView = (TextView) v.findViewById(R.id.spendingOverViewSubCategoryAmount);
            }

            public SpendingOverviewCircle getCircle() {
                return circle;
            }

            public SpendingOverviewBarometer getBarometer() {
                return barometer;
            }

            public TextView getCategoryNameView() {
                return subCategoryNameView;
            }

            public TextView getAmountView() {
                return amountView;
            }

            @Override
            public void onClick(View v) {
                int position = mRecyclerView.getLayoutManager().getPosition(v);

                SpendingOverviewCategoryItemViewModel parent = list.get(position).getParent();
                // The parent was set by categoryExpand, so its index marks where this row's
                // siblings begin.
                int startPosition = list.indexOf(list.get(position).getParent());

                // Example: in [A, B, b0, b1, b2, C], clicking b1 at position 3 with parent B at 1
                // gives 3-1-1=1, which is index 1 in B's SubCategory array. This works because
                // rows are built and inserted in the same order as that array.
                mListener.onSubCategorySelected(parent.getNonModifiedSubCategories(), (position - startPosition - 1));
            }
        }

        public class ViewHolderCategory extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView imageView;
            private SpendingOverviewCircle circle;
            private SpendingOverviewBarometer barometer;
            private TextView categoryNameView;
            private TextView amountView;

            public ViewHolderCategory(View v) {
                super(v);
                v.setOnClickListener(this);
                imageView = (ImageView) v.findViewById(R.id.spendingOverviewArrow);
                circle = (SpendingOverviewCircle) v.findViewById(R.id.spendingOverviewCircle);
                barometer = (SpendingOverviewBarometer) v.findViewById(R.id.spendingOverviewBarometer);
                categoryNameView = (TextView) v.findViewById(R.id.spendingOverviewCategoryName);
                amountView = (TextView) v.findViewById(R.id.spendingOverViewCategoryAmount);
            }

            public ImageView getImageView() {
                return imageView;
            }

            public SpendingOverviewCircle getCircle() {
                return circle;
            }

            public SpendingOverviewBarometer getBarometer() {
                return barometer;
            }

            public TextView getCategoryNameView() {
                return categoryNameView;
            }

            public TextView getAmountView() {
                return amountView;
            }

            @Override
            public void onClick(View v) {
                // If the clicked view's position does not fall inside the list, the exception is
                // logged and the click is dropped.
                try {
                    int position = mRecyclerView.getLayoutManager().getPosition(v);
                    SpendingOverviewCategoryItemViewModel category = list.get(position);

                    // A null subcategory list means this category is currently open, so the click
                    // closes it.
                    if (category.getSubCategories() == null) {
                        categoryCollapse(category, list);
                    } else {
                        // Closing every open category first keeps at most one category open. It
                        // also moves rows, which is why indexOf is used after the change rather
                        // than the old position.
                        categoryCollapseAll(list);
                        categoryExpand(category, list);
                    }

                    // Reports the index after the list has changed. For example, with B open at 1
                    // and three subcategory rows below it, clicking C at 5 closes B, moves C to 2,
                    // and reports 2.
                    mListener.onCategorySelected(list.indexOf(category));
                } catch (IndexOutOfBoundsException e) {
                    Log.e(SpendingOverviewListFragment.class.getSimpleName(), "Unable to find category in current list", e);
                }
            }

            /**
             * Inserts the stored subcategory rows right after the category in their stored order,
             * links each one to its parent, then nulls the stored list to mark the category open.
             * Finally it scrolls so the category is at the top.
             */
            private void categoryExpand(SpendingOverviewCategoryItemViewModel category, List<SpendingOverviewCategoryItemViewModel> list) {
                int parentIndex = list.indexOf(category);
                int subCategoryIndex = parentIndex + 1;

                for (SpendingOverviewCategoryItemViewModel subCategory : category.getSubCategories()) {
                    subCategory.setParent(category);
                    list.add(subCategoryIndex, subCategory);

                    subCategoryIndex++;
                }
                category.setSubCategories(null);
                if (getImageView() != null) {
                    getImageView().setImageResource(R.drawable.ic_navigation_collapse);

                }

                notifyItemChanged(parentIndex);
                // The count is the number of rows inserted. For example, a category at 2 with
                // three subcategories ends with subCategoryIndex 6, so rows 3 to 5 are reported.
                notifyItemRangeInserted(parentIndex + 1, subCategoryIndex - parentIndex - 1);

                LinearLayoutManager llm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                llm.scrollToPositionWithOffset(parentIndex, 0);
            }

            /**
             * Moves the run of subcategory rows after the category back into a fresh list,
             * stopping at the next category row or the end of the list. Each removal at the same
             * index shifts the next row into place.
             */
            private void categoryCollapse(SpendingOverviewCategoryItemViewModel category, List<SpendingOverviewCategoryItemViewModel> list) {
                category.setSubCategories(new ArrayList<SpendingOverviewCategoryItemViewModel>());
                int parentIndex = list.indexOf(category);
                int subCategoryIndex = parentIndex + 1; // subCategory start index

                int count = 0;
                while (list.size() > subCategoryIndex && list.get(subCategoryIndex).getType() == VIEW_TYPE_SUBCATEGORY) {
                    category.getSubCategories().add(list.remove(subCategoryIndex));
                    count++;
                }

                // Sets the arrow on the clicked row's holder; a different row closed through
                // categoryCollapseAll gets its arrow from the rebind that notifyItemChanged
                // triggers.
                if (getImageView() != null) {
                    getImageView().setImageResource(R.drawable.ic_navigation_expand);
                }

                notifyItemChanged(parentIndex);
                notifyItemRangeRemoved(subCategoryIndex, count);
            }

            /**
             * Open categories are gathered first because categoryCollapse removes items from this
             * same list, which would break the iteration.
             */
            private void categoryCollapseAll(List<SpendingOverviewCategoryItemViewModel> list) {
                ArrayList<SpendingOverviewCategoryItemViewModel> categoriesToCollapse = new ArrayList();
                for (SpendingOverviewCategoryItemViewModel category : list) {
                    if (category.getType() == VIEW_TYPE_CATEGORY && category.getSubCategories() == null) {
                        categoriesToCollapse.add(category);
                    }
                }

                for (SpendingOverviewCategoryItemViewModel category : categoriesToCollapse) {
                    categoryCollapse(category, list);
                }
            }
        }

        public SpendingRecyclerAdapter() {
        }

        /**
         * Replaces the whole list, so any open category is closed again.
         */
        private void setCategories(Category[] categories) {
            this.list = convertToItemViewModel(categories);
            notifyDataSetChanged();
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            // Category rows and subcategory rows inflate different layouts.
            switch (viewType) {
                // create a new view
                case VIEW_TYPE_CATEGORY:
                    View v;
                    RecyclerView.ViewHolder vh;

                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.spending_overview_category_item, parent, false);

                    vh = new ViewHolderCategory(v);
                    return vh;
                case VIEW_TYPE_SUBCATEGORY:
                    View sub = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.spending_overview_subcategory_item, parent, false);

                    return new ViewHolderSubCategory(sub);
                default:
                    return null;
            }

        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Assumes the view type and the list entry still match, since each holder is cast by
            // the entry's type.
            SpendingOverviewCategoryItemViewModel category = list.get(position);
            int type = category.getType();

            switch (type) {
                case VIEW_TYPE_CATEGORY:
                    ViewHolderCategory catHolder = (ViewHolderCategory) holder;
                    catHolder.getCategoryNameView().setText(category.getText());
                    catHolder.getAmountView().setText(category.getAmount());
                    int barometerWidth = category.getBarometer().getPercentage();

                    // The icon is looked up by name among the app's drawables.
                    int icon = getResources().getIdentifier(category.getIcon().getName(), "drawable", getActivity().getPackageName());
                    // The colour string is the barometer colour with a # in front, and the circle
                    // and the bar share it.
                    String color = "#" + category.getBarometer().getColor();
                    catHolder.getCircle().initialize(color, icon);

                    SpendingOverviewBarometer catBarometer = catHolder.getBarometer();

                    catBarometer.setColor(color);

                    // An open category shows the collapse arrow with no content description; a
                    // closed one shows the expand arrow with a description.
                    if (category.getSubCategories() == null) {
                        catHolder.getImageView().setImageResource(R.drawable.ic_navigation_collapse);
                        catHolder.getImageView().setContentDescription(null);
                    } else {
                        catHolder.getImageView().setImageResource(R.drawable.ic_navigation_expand);
                        catHolder.getImageView().setContentDescription(getString(R.string.spendingoverview_category_contentDescription));
                    }

                    catBarometer.setBarometerWidth(barometerWidth);
                    break;
                case VIEW_TYPE_SUBCATEGORY:
                    ViewHolderSubCategory subCatHolder = (ViewHolderSubCategory) holder;
                    subCatHolder.getCategoryNameView().setText(category.getText());
                    subCatHolder.getAmountView().setText(category.getAmount());
                    int subCatBarometerWidth = category.getBarometer().getPercentage();

                    String subCatColor = "#" + category.getBarometer().getColor();

                    subCatHolder.getCircle().initialize(subCatColor, -1);

                    SpendingOverviewBarometer subCatBarometer = subCatHolder.getBarometer();
                    subCatBarometer.setColor(subCatColor);
                    // While the list is dragging or settling, the width is set directly instead of
                    // animated.
                    if (!isScrolling)
                        subCatBarometer.startAnimation(subCatBarometerWidth);
                    else {
                        subCatBarometer.setBarometerWidth(subCatBarometerWidth);
                    }
                    break;
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Returns 0 before setCategories has run.
            return (list == null) ? 0 : list.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The type comes from the view model, so it always matches one of the two cases in
            // onCreateViewHolder for rows built here.
            return list.get(position).getType();
        }

        /**
         * Returns the live list itself, so changes to it change what the adapter shows without
         * notifying it.
         */
        public ArrayList<SpendingOverviewCategoryItemViewModel> getList() {
            return list;
        }
    }
}
