/*
 * A DK transfer edit activity variant that opens on the page given at launch and pages through a
 * DKNewTransferAdapter.
 */
package dk.daldelia.android.transfer;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.sharedpayment.EditMode;

public class SETransferEditActivity extends DKTransferEditActivity {

    public static Intent getLauncherIntent(Context context, TransferViewModel vm, Page currentPage, EditMode startMode) {
        Intent intent = new Intent(context, SETransferEditActivity.class);
        // addExtras stores the view model, page and start mode so the inherited activity code can
        // read them back.
        addExtras(intent, vm, currentPage, startMode);

        return intent;
    }

    @Override
    int getInitialViewPagerItem() {
        // The page's enum ordinal is used as the pager index, so the adapter's pages follow the
        // Page declaration order.
        return getCurrentPage().ordinal();
    }


    @Override
    protected TransferAdapter getTransferAdapter() {
        return new DKNewTransferAdapter();
    }
}
