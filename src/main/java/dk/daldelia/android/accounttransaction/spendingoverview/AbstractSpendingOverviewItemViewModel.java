package dk.daldelia.android.accounttransaction.spendingoverview;

import dk.daldelia.android.accounttransaction.model.Icon;

import java.io.Serializable;

/**
 * Common fields of a row in the spending overview lists: its view type, the category id, icon and
 * text, and whether the row is selected.
 */
public abstract class AbstractSpendingOverviewItemViewModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected int type;
    protected int id;
    protected Icon icon;
    protected String text;
    private boolean selected;

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
