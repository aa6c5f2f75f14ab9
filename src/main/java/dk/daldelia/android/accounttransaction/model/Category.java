/*
 * Describes one spending category through its id, label, icon, amount, bar, chart slice and
 * sub-categories. Each value sits in a plain field with a getter and a setter. Nothing is checked
 * or derived, so a category is filled one field at a time and read back unchanged.
 */
package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

/**
 * A spending category of one perspective: its amount, bar, chart slice and sub-categories.
 */
public class Category implements RestApiModel {
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until set, because int fields start at zero. No value is reserved for a missing id.
     */
    private int categoryId;
    private String label;
    private Icon icon;
    private Amount amount;
    private Barometer barometer;
    private PieSlice pieSlice;
    /**
     * Null until set. The getter returns the stored array itself, so callers share it with this
     * category.
     */
    private SubCategory[] subCategories;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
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

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public Barometer getBarometer() {
        return barometer;
    }

    public void setBarometer(Barometer barometer) {
        this.barometer = barometer;
    }

    public PieSlice getPieSlice() {
        return pieSlice;
    }

    public void setPieSlice(PieSlice pieSlice) {
        this.pieSlice = pieSlice;
    }

    public SubCategory[] getSubCategories() {
        return subCategories;
    }

    public void setSubCategories(SubCategory[] subCategories) {
        this.subCategories = subCategories;
    }
}
