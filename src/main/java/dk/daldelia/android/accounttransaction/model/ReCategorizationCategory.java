/*
 * Describes a category that a movement can be moved to: its id, label, icon, whether it counts as
 * a recurring expense, and its sub-categories. All of these are plain fields read and written
 * through getters and setters.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

/**
 * A category a movement can be moved to, with its sub-categories. Recurring expenses are listed
 * apart from variable ones.
 */
public class ReCategorizationCategory implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private int id;
    private String label;
    private Icon icon;
    /**
     * False until set. When true, the category is a recurring expense and is listed apart from the
     * variable ones.
     */
    private boolean recurringExpenses;
    /**
     * Null until set. The getter returns the stored list itself, not a copy.
     */
    private ArrayList<ReCategorizationSubCategory> subcategories;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public boolean isRecurringExpenses() {
        return recurringExpenses;
    }

    public void setRecurringExpenses(boolean recurringExpenses) {
        this.recurringExpenses = recurringExpenses;
    }

    public ArrayList<ReCategorizationSubCategory> getSubcategories() {
        return subcategories;
    }

    public void setSubcategories(ArrayList<ReCategorizationSubCategory> subcategories) {
        this.subcategories = subcategories;
    }
}
