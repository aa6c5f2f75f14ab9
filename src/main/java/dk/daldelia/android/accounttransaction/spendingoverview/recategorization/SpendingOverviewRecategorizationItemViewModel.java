/*
 * Models one entry in a tree of spending categories for recategorizing a transaction. Each node
 * links up to its parent and down to its subcategory list and carries a fixed recurring-expense
 * flag. It also has a mutable selected-subcategory name; its type, id, icon and text are assigned
 * into inherited fields. It is Serializable, so the recategorization activity can put it into its
 * result intent, and serializing a node also serializes the parent and subcategories reachable
 * from it.
 */
package dk.daldelia.android.accounttransaction.spendingoverview.recategorization;

import dk.daldelia.android.accounttransaction.model.Icon;
import dk.daldelia.android.accounttransaction.spendingoverview.AbstractSpendingOverviewItemViewModel;

import java.io.Serializable;
import java.util.ArrayList;

public class SpendingOverviewRecategorizationItemViewModel extends AbstractSpendingOverviewItemViewModel implements Serializable{
    /**
     * Null unless one of the constructors or setParent supplies it, so a top-level category has no
     * parent.
     */
    private SpendingOverviewRecategorizationItemViewModel parent;
    /**
     * Stays null until setSubCategories is called, so callers must handle a null list as well as
     * an empty one.
     */
    private ArrayList<SpendingOverviewRecategorizationItemViewModel> subCategories;
    private final boolean recurringExpense;
    private String selectedSubCategoryName;

    public SpendingOverviewRecategorizationItemViewModel(int type, String text) {
        // Builds a text-only entry with id -1, no parent or icon, and not recurring.
        this(type, -1, null, text, null, false);
    }

    public SpendingOverviewRecategorizationItemViewModel(int type, int id, String text, Icon icon, boolean isRecurringExpense) {
        this(type, id, null, text, icon, isRecurringExpense);
    }

    public SpendingOverviewRecategorizationItemViewModel(int type, int id, SpendingOverviewRecategorizationItemViewModel parent, String name, Icon icon, boolean recurringExpense ) {
        super();

        this.type = type;
        this.id = id;
        this.parent = parent;
        this.icon = icon;
        this.text = name;
        this.recurringExpense = recurringExpense;
    }

    public ArrayList<SpendingOverviewRecategorizationItemViewModel> getSubCategories() {
        return subCategories;
    }

    public void setSubCategories(ArrayList<SpendingOverviewRecategorizationItemViewModel> subCategories) {
        this.subCategories = subCategories;
    }

    public SpendingOverviewRecategorizationItemViewModel getParent() {
        return parent;
    }

    public void setParent(SpendingOverviewRecategorizationItemViewModel parent) {
        this.parent = parent;
    }

    public boolean getRecurringExpense() {
        return recurringExpense;
    }

    public String getSelectedSubCategoryName() {
        return selectedSubCategoryName;
    }

    public void setSelectedSubCategoryName(String selectedSubCategoryName) {
        this.selectedSubCategoryName = selectedSubCategoryName;
    }
}
