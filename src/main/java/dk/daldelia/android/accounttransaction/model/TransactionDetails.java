package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.LabelValuePair;

import java.util.List;

/**
 * A movement with its detail rows, its own text and its spending category.
 */
public interface TransactionDetails extends Transaction {

    Icon getIcon();

    void setIcon(Icon icon);

    String getCategoryLabel();

    void setCategoryLabel(String categoryLabel);

    String getSubCategoryLabel();

    void setSubCategoryLabel(String subCategoryLabel);

    String getOwnText();

    void setOwnText(String ownText);

    List<LabelValuePair> getLabelValuePair();
}
