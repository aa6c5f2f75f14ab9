/*
 * A fragment that lets the user move one transaction to another spending subcategory. newInstance
 * stores the transaction's key, text and current category and subcategory names in the arguments.
 * onActivityCreated either downloads the categories or restores the saved flat list.
 * getCategoryItemList and addHeadersToList then turn the categories into header, category and
 * subcategory rows and mark the current subcategory. CategoryAdapter expands or collapses
 * categories in that shared list and tracks the chosen subcategory in selectedItem, while
 * updateTransactionSubCategory sends the choice. The host activity must implement Callback, which
 * reports menu state, selections and the finished update.
 */
package dk.daldelia.android.accounttransaction.spendingoverview.recategorization;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.ReCategorizationCategory;
import dk.daldelia.android.accounttransaction.model.ReCategorizationResponse;
import dk.daldelia.android.accounttransaction.model.ReCategorizationSubCategory;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.accounttransaction.spendingoverview.barometer.SpendingOverviewCircle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SpendingOverviewRecategorizationListFragment extends AbstractTaskFragment {

    /**
     * Implemented by the host activity, because onAttach casts the activity to this type and a
     * host without it fails there. enableAllMenuItems brackets a save, onSubCategorySelected
     * passes the chosen id with the original id, and onSubCategoryUpdated fires after a successful
     * save.
     */
    interface Callback {
        void enableAllMenuItems(boolean enable);
        public void onSubCategorySelected(int selectedSubCategoryId, int currentSubCategoryId);
        public void onSubCategoryUpdated(SpendingOverviewRecategorizationItemViewModel item);
    }

    /**
     * These values are both the type stored in each row's view model and the viewType the adapter
     * returns from getItemViewType, so onCreateViewHolder and onBindViewHolder switch on the same
     * numbers.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_CATEGORY = 1;
    private static final int VIEW_TYPE_SUBCATEGORY = 2;
    /**
     * Grey fill for the circle of every subcategory row that is not selected; selected rows use
     * their category's colour instead.
     */
    private static final String COLOR_SUBCATEGORY_NOT_SELECTED = "#E5E5E5";

    /**
     * The argument keys are prefixed with the activity class name, so they cannot clash with other
     * extras in the same bundle.
     */
    private static final String DATA_TRANSACTION_ENTITYKEY = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_TRANSACTION_ENTITYKEY";
    private static final String DATA_TRANSACTION_TEXT = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_TRANSACTION_TEXT";
    private static final String DATA_TRANSACTION_CATEGORY_NAME = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_TRANSACTION_CATEGORY_NAME";
    private static final String DATA_TRANSACTION_SUBCATEGORY_NAME = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_TRANSACTION_SUBCATEGORY_NAME";
    /**
     * Key under which onSaveInstanceState stores the flat row list, including which categories are
     * expanded and which rows are flagged selected.
     */
    private static final String DATA_CATEGORY_ITEM_LIST = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_CATEGORY_ITEM_LIST";

    private Callback listener;
    private RecyclerView recyclerView;
    /**
     * Flat list of rows the adapter shows: headers, categories, and the subcategories of expanded
     * categories. After refreshView the adapter holds this same object, so expanding and
     * collapsing change it in place.
     */
    private ArrayList<SpendingOverviewRecategorizationItemViewModel> reCategorizationItemList;
    /**
     * The subcategory row currently chosen. It is set while building the list for the
     * transaction's existing subcategory, or on a click, and it is read by refreshView, the save
     * and the host callbacks.
     */
    private SpendingOverviewRecategorizationItemViewModel selectedItem;
    /**
     * Id of the transaction's subcategory at load time, found by matching names in
     * getCategoryItemList; -1 when no name pair matches.
     */
    private int currentTransactionSubCategoryId;

    /**
     * Stores the entity key as a serialized HashMap and the three strings in the argument bundle.
     * The strings are read back with getString, which works because each stored value is a String.
     */
    public static AbstractTaskFragment newInstance(final HashMap transactionEntitykey, final String transactionText, final String transactionCategoryName, final String transactionSubCategoryName) {
        AbstractTaskFragment fragment = new SpendingOverviewRecategorizationListFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putSerializable(DATA_TRANSACTION_ENTITYKEY, transactionEntitykey);
        fragment.getArguments().putSerializable(DATA_TRANSACTION_TEXT, transactionText);
        fragment.getArguments().putSerializable(DATA_TRANSACTION_CATEGORY_NAME, transactionCategoryName);
        fragment.getArguments().putSerializable(DATA_TRANSACTION_SUBCATEGORY_NAME, transactionSubCategoryName);
        return fragment;
    }

    // ################################################################################################
    // ### Fragment lifecycle
    // ################################################################################################

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity does not implement Callback.
        this.listener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.spending_overview_changecategory_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inflated layout must contain a RecyclerView with the id android.R.id.list.
        this.recyclerView = (RecyclerView) getView().findViewById(android.R.id.list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // On a fresh start, an adapter over an empty list is attached before loading begins,
        // because refreshView casts the existing adapter when the download arrives. On a restore,
        // the saved list is reused and no download is made.
        if (savedInstanceState == null) {
            this.reCategorizationItemList = new ArrayList<>();
            this.recyclerView.setAdapter(new CategoryAdapter(reCategorizationItemList));
            loadCategoriesAndRefreshView();
        } else {
            this.reCategorizationItemList = (ArrayList<SpendingOverviewRecategorizationItemViewModel>) savedInstanceState.getSerializable(DATA_CATEGORY_ITEM_LIST);
            this.recyclerView.setAdapter(new CategoryAdapter(this.reCategorizationItemList));
            refreshView(this.reCategorizationItemList);
        }
        // Tells the host about a selection already known at this point. On a fresh start,
        // selectedItem is only assigned inside the load's success callback, which does not call
        // the host itself.
        if (this.selectedItem != null) {
            this.listener.onSubCategorySelected(this.selectedItem.getId(), currentTransactionSubCategoryId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Requires the row view models to be Serializable; the whole list, with the expansion and
        // selection state held in it, goes into the bundle.
        outState.putSerializable(DATA_CATEGORY_ITEM_LIST, this.reCategorizationItemList);
    }

    // ################################################################################################
    // ### Downloading and convert data, update recyclerview
    // ################################################################################################

    protected void updateTransactionSubCategory() {
        // Ignored while another task of this fragment is running. selectedItem must already be
        // set, since its id and its parent's id are sent together with the transaction's entity
        // key.
        if (isRunning()) {
            return;
        }
        // Menu items are disabled and a spinner is shown on the save action while the request
        // runs; done() undoes both and clears the running flag.
        this.listener.enableAllMenuItems(false);
        showMenuProgressIndicator(R.id.action_save_recategorization);
        running();
        SpendingOverviewService.updateTransactionSubCategory(new AbstractResponseListener<ReCategorizationResponse>(this) {
            @Override
            public void success(ReCategorizationResponse result) {
                // The toast text is the transaction text, the success label and the new
                // subcategory name, separated by spaces.
                DefaultToast.showLongToast(getTransactionText() + " " + getString(R.string.spendingoverview_recategorization_success_label) + " " + selectedItem.getText());
                listener.onSubCategoryUpdated(selectedItem);
            }
            @Override
            public void done() {
                stopped();
                hideMenuProgressIndicator();
                listener.enableAllMenuItems(true);
            }
        }, getTransactionEntityKey(), selectedItem.getParent().getId(), selectedItem.getId());
    }

    private void loadCategoriesAndRefreshView() {
        // The running flag stops a second download; done() clears it and hides the progress
        // indicator.
        if (isRunning()) {
            return;
        }
        showProgressIndicator();
        running();
        SpendingOverviewService.getReCategorizationCategories(new AbstractResponseListener<ReCategorizationCategory[]>(this) {
            @Override
            public void success(ReCategorizationCategory[] result) {
                // A null result leaves the current list, empty on a fresh start, in place.
                if (result != null) {
                    reCategorizationItemList = getCategoryItemList(Arrays.asList(result));
                    refreshView(reCategorizationItemList);
                }
            }
            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
            }
        });
    }

    /**
     * Points the adapter at the given list, redraws every row, and then scrolls to the category
     * that owns the selected subcategory, so the selection is in view.
     */
    private void refreshView(ArrayList<SpendingOverviewRecategorizationItemViewModel> list){
        CategoryAdapter adapter = ((CategoryAdapter) this.recyclerView.getAdapter());
        adapter.list = list;
        adapter.notifyDataSetChanged();
        if (this.selectedItem != null) {
            this.recyclerView.getLayoutManager().scrollToPosition(adapter.list.indexOf(this.selectedItem.getParent()));
        }
    }

    /**
     * Linear search on labels: first the category label, then the subcategory label inside it. The
     * inner break stops only the subcategory loop, so if two categories share the label, a match
     * in the later one wins. It returns -1 when nothing matches, which also happens when the names
     * are null-free but unknown.
     */
    private int getSubCategoryIdByNames(List<ReCategorizationCategory> categoryList, String categoryName, String subCategoryName) {
        int subCategoryId = -1;
        for (ReCategorizationCategory category: categoryList) {
            if (category.getLabel().equals(categoryName)) {
                for (ReCategorizationSubCategory subCategory: category.getSubcategories()) {
                    if (subCategory.getLabel().equals(subCategoryName)) {
                        subCategoryId = subCategory.getId();
                        break;
                    }
                }
            }
        }
        return subCategoryId;
    }

    /**
     * Example: recurring category A with a1 and a2, and variable category B with b1, where the
     * transaction is in b1. The rows become A and B, then b1 inline after B. B is marked selected
     * with subtitle b1, and a1 and a2 are kept in A's stored sublist. B is not given a sublist,
     * and the adapter treats a category with a null sublist as expanded.
     */
    private ArrayList<SpendingOverviewRecategorizationItemViewModel> getCategoryItemList(List<ReCategorizationCategory> reCategorizationCategories) {
        final ArrayList<SpendingOverviewRecategorizationItemViewModel> itemList = new ArrayList<>();
        currentTransactionSubCategoryId = getSubCategoryIdByNames(reCategorizationCategories, getTransactionCategoryName(), getTransactionSubCategoryName());

        for (ReCategorizationCategory category: reCategorizationCategories) {
            SpendingOverviewRecategorizationItemViewModel item = new SpendingOverviewRecategorizationItemViewModel(VIEW_TYPE_CATEGORY, category.getId(), category.getLabel(), category.getIcon(), category.isRecurringExpenses());
            ArrayList<SpendingOverviewRecategorizationItemViewModel> subCategories = new ArrayList<>();
            for (ReCategorizationSubCategory subCategory: category.getSubcategories()) {
                SpendingOverviewRecategorizationItemViewModel subItem =
                        new SpendingOverviewRecategorizationItemViewModel(VIEW_TYPE_SUBCATEGORY, subCategory.getId(), item, subCategory.getLabel(), category.getIcon(), false);
                if (subCategory.getId() == currentTransactionSubCategoryId) {
                    item.setSelectedSubCategoryName(subCategory.getLabel());
                    item.setSelected(true);
                    subItem.setSelected(true);
                    this.selectedItem = subItem;
                }
                subCategories.add(subItem);
            }
            itemList.add(item);
            // Only the category that owns the selected subcategory has its subcategories placed
            // inline; every other category keeps them in its stored sublist until it is expanded.
            if (this.selectedItem != null && this.selectedItem.getParent().getId() == item.getId()) {
                itemList.addAll(subCategories);
            } else {
                item.setSubCategories(subCategories);
            }
        }

        addHeadersToList(itemList);
        return itemList;
    }

    /**
     * Puts a header row before the first recurring category and before the first variable
     * category. It then rotates the list so that the section holding the selected subcategory
     * comes first.
     */
    private void addHeadersToList(List<SpendingOverviewRecategorizationItemViewModel> itemList) {
        boolean firstRecurringCategory = true;
        boolean firstVariableCategory = true;
        int posOfRecurringCategory = -1;
        int posOfVariableCategory = -1;
        int currentPos = 0;
        // Walk through list an look for recurring expenses and non recurring expenses
        while (currentPos < itemList.size()) {
            SpendingOverviewRecategorizationItemViewModel currentItem = itemList.get(currentPos);
            if (currentItem.getType() == VIEW_TYPE_CATEGORY) {
                // Inserting at currentPos pushes the category one place down, so the next pass
                // meets it again. The cleared flags keep a second header from being inserted, and
                // the recorded position is that of the header.
                if (currentItem.getRecurringExpense() && firstRecurringCategory) {
                    itemList.add(currentPos, new SpendingOverviewRecategorizationItemViewModel(VIEW_TYPE_HEADER, getString(R.string.spendingoverview_recurringExpenses_label)));
                    firstRecurringCategory = false;
                    posOfRecurringCategory = currentPos;
                }
                if (!currentItem.getRecurringExpense() && firstVariableCategory) {
                    itemList.add(currentPos, new SpendingOverviewRecategorizationItemViewModel(VIEW_TYPE_HEADER, getString(R.string.spendingoverview_variableExpenses_label)));
                    firstVariableCategory = false;
                    posOfVariableCategory = currentPos;
                }
            }
            currentPos++;
        }

        // Example: with 10 rows and the variable header at index 4, rotating by 10 − 4 = 6 moves
        // index 4 to index 0. The recurring section that was first moves to the end. A position of
        // 0 needs no move, and -1 means that section does not exist.
        if (this.selectedItem != null) {
            // Move current selected category / subcategory to top of the list
            if (this.selectedItem.getParent().getRecurringExpense() && posOfRecurringCategory > 0) {
                Collections.rotate(itemList, itemList.size() - posOfRecurringCategory);
            } else if (!this.selectedItem.getParent().getRecurringExpense() && posOfVariableCategory > 0) {
                Collections.rotate(itemList, itemList.size() - posOfVariableCategory);
            }
        }
    }

    private String getTransactionCategoryName() {
        // The four getters read back the values newInstance put into the arguments.
        return getArguments().getString(DATA_TRANSACTION_CATEGORY_NAME);
    }

    private String getTransactionSubCategoryName() {
        return getArguments().getString(DATA_TRANSACTION_SUBCATEGORY_NAME);
    }

    private String getTransactionText() {
        return getArguments().getString(DATA_TRANSACTION_TEXT);
    }

    private HashMap getTransactionEntityKey() {
        return (HashMap) getArguments().getSerializable(DATA_TRANSACTION_ENTITYKEY);
    }

    // ################################################################################################
    // ### RecyclerView Adapter
    // ################################################################################################

    private class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Shared with the fragment's reCategorizationItemList after refreshView, and mutated in
         * place by expand and collapse.
         */
        private List<SpendingOverviewRecategorizationItemViewModel> list;

        // ########################################################################################
        // ### ViewHolder classes
        // ########################################################################################

        public class ViewHolderHeader extends RecyclerView.ViewHolder {

            public TextView header;

            public ViewHolderHeader(View itemView) {
                super(itemView);
                this.header = (TextView) itemView.findViewById(R.id.itemHeader);
            }
        }

        /**
         * Row for a category: a coloured icon circle, the name, an optional subtitle with the
         * selected subcategory, and an expand or collapse arrow. Tapping the row toggles its
         * subcategories.
         */
        public class ViewHolderCategory extends RecyclerView.ViewHolder implements View.OnClickListener {
            public FrameLayout circle;
            public TextView category;
            public TextView subCategory;
            public ImageView arrowIcon;

            public ViewHolderCategory(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                this.circle = (FrameLayout) itemView.findViewById(R.id.spending_circleViewIcon);
                this.category = (TextView) itemView.findViewById(R.id.itemHeader);
                this.subCategory = (TextView) itemView.findViewById(R.id.itemSubHeader);
                this.arrowIcon = (ImageView) itemView.findViewById(R.id.spendingOverviewArrow);
            }

            /**
             * Example: a category at 5 with 3 stored subcategories inserts them at 6, 7 and 8,
             * leaving cnt at 9, so the inserted range is (6, 3). Setting the sublist to null marks
             * the category as expanded, and the scroll brings the category to the top.
             */
            public void categoryExpand(SpendingOverviewRecategorizationItemViewModel item, List<SpendingOverviewRecategorizationItemViewModel> list) {
                int pos = list.indexOf(item);
                int cnt = pos + 1;
                for (SpendingOverviewRecategorizationItemViewModel subItem : item.getSubCategories()) {
                    // Each inserted row is pointed back at this category, since the save and
                    // refreshView read the selection's parent through getParent.
                    subItem.setParent(item);
                    list.add(cnt++, subItem);
                }
                item.setSubCategories(null);
                if (arrowIcon != null) {
                    arrowIcon.setImageResource(R.drawable.ic_navigation_collapse);
                }
                notifyItemChanged(pos);
                notifyItemRangeInserted(pos + 1, cnt - pos - 1);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(pos, 0);
            }

            /**
             * Moves the consecutive subcategory rows right after the category back into a new
             * stored sublist, which marks the category as collapsed. It stops at the list end or
             * at the first header or category. Example: a category at 2 with rows 3 and 4 as
             * subcategories removes both and reports the range (3, 2).
             */
            private void categoryCollapse(SpendingOverviewRecategorizationItemViewModel item, List<SpendingOverviewRecategorizationItemViewModel> list) {
                int cnt = 0;
                item.setSubCategories(new ArrayList<SpendingOverviewRecategorizationItemViewModel>());
                int pos = list.indexOf(item);
                int collapseOffset = pos + 1;
                while (list.size() - 1 >= collapseOffset && list.get(collapseOffset).getType() == VIEW_TYPE_SUBCATEGORY) {
                    item.getSubCategories().add(list.remove(collapseOffset));
                    cnt++;
                }
                if (arrowIcon != null) {
                    arrowIcon.setImageResource(R.drawable.ic_navigation_expand);
                }
                notifyItemChanged(pos);
                notifyItemRangeRemoved(pos + 1, cnt);
            }

            /**
             * Open categories are gathered first and collapsed afterwards, because collapsing
             * removes rows from the list being walked and would break the iteration.
             */
            private void categoryCollapseAll(List<SpendingOverviewRecategorizationItemViewModel> list) {
                ArrayList<SpendingOverviewRecategorizationItemViewModel> openCategoryItems = new ArrayList<>();
                for (SpendingOverviewRecategorizationItemViewModel item : list) {
                    if (item.getType() == VIEW_TYPE_CATEGORY && item.getSubCategories() == null) {
                        openCategoryItems.add(item);
                    }
                }
                for (SpendingOverviewRecategorizationItemViewModel item : openCategoryItems) {
                    categoryCollapse(item, list);
                }
            }

            @Override
            public void onClick(View view) {
                try {
                    // The row position comes from the layout manager; a position outside the list
                    // is caught and logged. An expanded category collapses. Otherwise every open
                    // category is collapsed first, so only one is open at a time, and expand then
                    // recomputes the position that the removals shifted.
                    SpendingOverviewRecategorizationItemViewModel item = list.get(recyclerView.getLayoutManager().getPosition(view));
                    if (item.getSubCategories() == null) {
                        categoryCollapse(item, list);
                    } else {
                        categoryCollapseAll(list);
                        categoryExpand(item, list);
                    }
                } catch (IndexOutOfBoundsException e) {
                    Log.e("TAG", "Unable to find category in current list", e);
                }
            }
        }

        public class ViewHolderSubCategory extends RecyclerView.ViewHolder implements View.OnClickListener {
            public SpendingOverviewCircle circle;
            public TextView subCategory;

            public ViewHolderSubCategory(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                this.circle = (SpendingOverviewCircle) itemView.findViewById(R.id.spendingOverviewCircle);
                this.subCategory = (TextView) itemView.findViewById(R.id.itemSubcategory);
            }

            /**
             * Clears the selected flag of the previous choice by id, both on visible rows, which
             * are redrawn, and inside collapsed categories' stored sublists, and then flags and
             * redraws the new row.
             */
            private void selectSubCategory(SpendingOverviewRecategorizationItemViewModel subItem, List<SpendingOverviewRecategorizationItemViewModel> list) {
                if (selectedItem != null) {
                    for (SpendingOverviewRecategorizationItemViewModel item : list) {
                        if (item.getType() == VIEW_TYPE_SUBCATEGORY) {
                            if (item.getId() == selectedItem.getId()) {
                                item.setSelected(false);
                                notifyItemChanged(list.indexOf(item));
                            }
                        } else if (item.getType() == VIEW_TYPE_CATEGORY) {
                            List<SpendingOverviewRecategorizationItemViewModel> subCategories = item.getSubCategories();
                            if (subCategories != null) {
                                for (SpendingOverviewRecategorizationItemViewModel subItem2 : subCategories) {
                                    // Remove selection marker on subitem
                                    if (subItem2.getId() == selectedItem.getId()) {
                                        subItem2.setSelected(false);
                                    }
                                }
                            }
                        }
                    }
                }
                selectedItem = subItem;
                subItem.setSelected(true);
                notifyItemChanged(list.indexOf(subItem));
            }

            @Override
            public void onClick(View view) {
                try {
                    selectSubCategory(list.get(recyclerView.getLayoutManager().getPosition(view)), list);
                    // Passes both the new id and the original id so the host can compare them.
                    listener.onSubCategorySelected(selectedItem.getId(), currentTransactionSubCategoryId);
                } catch (IndexOutOfBoundsException e) {
                    Log.e("TAG", "Unable to find category in current list", e);
                }
            }
        }
    
        public CategoryAdapter(List<SpendingOverviewRecategorizationItemViewModel> list) {
            this.list = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The viewType comes from getItemViewType, which is the row's own type. A value
            // outside the three constants returns null.
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spending_overview_changecategory_item_header, parent, false);
                    viewHolder = new ViewHolderHeader(headerView);
                    break;
                case VIEW_TYPE_CATEGORY:
                    View categoryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spending_overview_changecategory_item_category, parent, false);
                    viewHolder = new ViewHolderCategory(categoryView);
                    break;
                case VIEW_TYPE_SUBCATEGORY:
                    View subCategoryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spending_overview_changecategory_item_subcategory, parent, false);
                    viewHolder = new ViewHolderSubCategory(subCategoryView);
                    break;
            }
            return viewHolder;
        }
    
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SpendingOverviewRecategorizationItemViewModel itemViewModel = list.get(position);
            switch (itemViewModel.getType()) {
                case VIEW_TYPE_HEADER:
                    ((ViewHolderHeader) holder).header.setText(itemViewModel.getText());
                    break;
                case VIEW_TYPE_CATEGORY:
                    ((ViewHolderCategory) holder).category.setText(itemViewModel.getText());
                    // The drawable is looked up by the icon's name, and getIdentifier gives 0 when
                    // no such drawable exists. The stored colour is written without '#', so one is
                    // prepended.
                    int resId = getActivity().getResources().getIdentifier(itemViewModel.getIcon().getName(), "drawable", getActivity().getPackageName());
                	// Recycled holders can already contain a circle, so the frame is cleared
                	// before the new one is added to keep circles from piling up.
                	SpendingOverviewCircle categoryCircle = new SpendingOverviewCircle(getActivity(), "#" + itemViewModel.getIcon().getColor(), "#FFFFFF", null, resId);
                	((ViewHolderCategory) holder).circle.removeAllViews();
                	((ViewHolderCategory) holder).circle.addView(categoryCircle);
                	((ViewHolderCategory) holder).circle.setVisibility(View.VISIBLE);
                	// A category holding the transaction's current subcategory shows in bold with
                	// that subcategory as its subtitle.
                	if (itemViewModel.getSelectedSubCategoryName() == null) {
                        ((ViewHolderCategory) holder).category.setTypeface(null, Typeface.NORMAL);
                        ((ViewHolderCategory) holder).subCategory.setVisibility(View.GONE);
                    } else {
                        ((ViewHolderCategory) holder).subCategory.setText(itemViewModel.getSelectedSubCategoryName());
                        ((ViewHolderCategory) holder).category.setTypeface(null, Typeface.BOLD);
                        ((ViewHolderCategory) holder).subCategory.setVisibility(View.VISIBLE);
                    }
                    // A null sublist means the category is expanded, so the collapse arrow is
                    // shown.
                    if (itemViewModel.getSubCategories() == null) {
                        ((ViewHolderCategory) holder).arrowIcon.setImageResource(R.drawable.ic_navigation_collapse);
                    } else {
                        ((ViewHolderCategory) holder).arrowIcon.setImageResource(R.drawable.ic_navigation_expand);
                    }
                    break;
                case VIEW_TYPE_SUBCATEGORY:
                    ((ViewHolderSubCategory) holder).subCategory.setText(itemViewModel.getText());
                    // Only the selected row gets bold text and its category colour; all others get
                    // normal text and the grey fill.
                    if (itemViewModel.isSelected()) {
                        ((ViewHolderSubCategory) holder).subCategory.setTypeface(null, Typeface.BOLD);
                        ((ViewHolderSubCategory) holder).circle.initialize("#" + itemViewModel.getIcon().getColor(), Color.WHITE);
                    } else {
                        ((ViewHolderSubCategory) holder).subCategory.setTypeface(null, Typeface.NORMAL);
                        ((ViewHolderSubCategory) holder).circle.initialize(COLOR_SUBCATEGORY_NOT_SELECTED, Color.WHITE);
                    }
                    break;
            }

        }
    
        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            int size = 0;
            if (list == null) {
                size = 0;
            } else {
                size = list.size();
            }
            return size;
        }

        @Override
        public int getItemViewType(int position) {
            return list.get(position).getType();
        }
    
        /**
         * The position is returned as the id, so ids shift whenever rows are inserted or removed.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
