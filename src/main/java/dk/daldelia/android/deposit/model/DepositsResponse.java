/*
 * A deposit list response that is itself an ArrayList of DepositListItem, so Jackson can read a
 * plain JSON array into it directly.
 */
package dk.daldelia.android.deposit.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

public class DepositsResponse extends ArrayList<DepositListItem> implements RestApiModel {
    private static final long serialVersionUID = 1L;

    public DepositListItem[] getDepositlist() {
        // Returns a new array sized to the list, so an empty response gives a zero-length array.
        return this.toArray(new DepositListItem[this.size()]);
    }

}
