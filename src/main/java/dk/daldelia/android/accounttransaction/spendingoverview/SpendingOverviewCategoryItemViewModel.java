/*
 * Holds one row of the spending overview list, either a category or a sub-category. The
 * constructor fixes the formatted amount and the bar, and also fills the inherited type, id, text
 * and icon. The parent link and both sub-category lists can still be changed through setters. This
 * lets a category row gain or hand off its sub-category rows when it is collapsed or expanded.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import dk.daldelia.android.accounttransaction.model.Barometer;
import dk.daldelia.android.accounttransaction.model.Icon;
import dk.daldelia.android.accounttransaction.model.SubCategory;

import java.util.ArrayList;

/**
 * A category or sub-category row of the spending overview list. A collapsed category keeps its
 * sub-category rows in its own list; an expanded one has none, its rows follow it in the list.
 */
public class SpendingOverviewCategoryItemViewModel extends AbstractSpendingOverviewItemViewModel {
    private static final long serialVersionUID = 1L;

    /**
     * Text that is already formatted, not a number. It is fixed at construction.
     */
    private final String amount;
    private final Barometer barometer;
    /**
     * Null when the row is built with the six-argument constructor. Otherwise it points at the
     * category row above.
     */
    private SpendingOverviewCategoryItemViewModel parent;
    private ArrayList<SpendingOverviewCategoryItemViewModel> subCategories;
    /**
     * The sub-category models themselves, kept beside the row list in subCategories. Null until
     * set.
     */
    private SubCategory[] nonModifiedSubCategories;

    public SpendingOverviewCategoryItemViewModel(int type, int id, String label, Icon icon, String amount, Barometer barometer) {
        // Delegates with a null parent, so the row starts with no parent link.
        this(type, id, null, label, icon, amount, barometer);
    }

    public SpendingOverviewCategoryItemViewModel(int type, int id, SpendingOverviewCategoryItemViewModel parent, String label, Icon icon, String amount, Barometer barometer) {
        this.type = type;
        this.id = id;
        this.parent = parent;
        this.text = label;
        this.icon = icon;
        this.amount = amount;
        this.barometer = barometer;
    }

    public String getAmount() {
        return amount;
    }

    public Barometer getBarometer() {
        return barometer;
    }

    public SpendingOverviewCategoryItemViewModel getParent() {
        return parent;
    }

    public void setParent(SpendingOverviewCategoryItemViewModel parent) {
        this.parent = parent;
    }

    public ArrayList<SpendingOverviewCategoryItemViewModel> getSubCategories() {
        return subCategories;
    }

    public void setSubCategories(ArrayList<SpendingOverviewCategoryItemViewModel> subCategories) {
        this.subCategories = subCategories;
    }

    public SubCategory[] getNonModifiedSubCategories() {
        return nonModifiedSubCategories;
    }

    public void setNonModifiedSubCategories(SubCategory[] nonModifiedSubCategories) {
        this.nonModifiedSubCategories = nonModifiedSubCategories;
    }
}
