package dk.daldelia.android.messagethread.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The categories a new thread can be filed under.
 */
public class MessageThreadCategoryList implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private MessageThreadCategory[] categories = new MessageThreadCategory[0];

    public MessageThreadCategory[] getCategories() {
        return categories;
    }
}
