package dk.daldelia.android.account;

import android.content.Context;
import android.view.View;

import dk.daldelia.android.HeaderTwoLine;
import dk.daldelia.android.ui.dragdrop.DropzoneAdapter;

import java.util.List;

/**
 * It displays generic accounts and shared agreement accounts
 * using a divider {@link dk.daldelia.android.HeaderTwoLine} Type view.
 *
 *  It is based on {@link DropzoneAdapter} to allow drag and drop
 *  between accounts
 */

public class AccountDropzoneAdapter extends DropzoneAdapter<AccountListItem> {


    public AccountDropzoneAdapter(Context context, List<AccountListItem> data) {
        super(context, data);
    }

    @Override
    protected int getLayoutResource(int position) {
        // Divider rows use their own layout. Every other row type uses the base layout, so a new
        // row type needs handling here.
        if (getItem(position).getType() != AccountListItem.TYPE_DIVIDER) {
            return super.getLayoutResource(position);
        }
        else {
            return R.layout.account_shared_agreement_accounts_divider;
        }
    }

    @Override
    public void onBindView(View view, AccountListItem item, int position) {
        // Only non-divider rows get the drop listener. The item is stored as the view tag before
        // the base class binds the row.
        if (getItem(position).getType() != AccountListItem.TYPE_DIVIDER)  {
            view.setOnDragListener(getDropzoneDragListerner());
            view.setTag(item);
            super.onBindView(view, item, position);
        }
        else {
            // The divider layout must hold a HeaderTwoLine with id header. Its label comes from
            // startTop, which must not be null.
            HeaderTwoLine divider = (HeaderTwoLine) view.findViewById(R.id.header);
            divider.setTextFirst(item.startTop.toString());
        }
    }
}
