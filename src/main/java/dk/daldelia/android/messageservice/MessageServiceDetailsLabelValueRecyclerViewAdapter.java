/*
 * Adds nothing to LabelValueRecyclerViewAdapter; it passes the label/value pairs straight on, so a
 * subscription's details list behaves like any other.
 */
package dk.daldelia.android.messageservice;

import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.ui.LabelValueRecyclerViewAdapter;

import java.util.List;

/**
 * The label/value rows of a subscription's details.
 */
public class MessageServiceDetailsLabelValueRecyclerViewAdapter extends LabelValueRecyclerViewAdapter {

    public MessageServiceDetailsLabelValueRecyclerViewAdapter(List<LabelValuePair> list) {
        super(list);
    }
}
