/*
 * Hosts the Norwegian e-invoice edit screen on top of the default edit activity, adding a menu
 * action that opens the invoice PDF. The download runs in a worker fragment that has no UI and is
 * attached by tag, so it can be found again after the activity is recreated. The progress dialog
 * shown when the action is picked is closed in the worker's done callback. Text typed in any text
 * page is also copied into the debtor resource's message.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.wizard.AbstractTextFragment;

public class NOEPaymentEditDetailsActivity extends DefaultEPaymentEditDetailsActivity implements EPaymentInvoiceWorker.Callback {

    /**
     * Fragment-manager tag used to find the worker again after recreation.
     */
    private final static String TAG_WORKER = NOEPaymentEditDetailsActivity.class.getName() + ".Worker";

    private EPaymentInvoiceWorker mInvoiceWorker;

    static Intent getLauncherIntent(Context context, DefaultEPaymentEditDetailsActivity.Page page, EPaymentViewModel details) {
        Intent i = new Intent(context, NOEPaymentEditDetailsActivity.class);
        // Puts the page and payment extras in the intent; kept separate so that an existing intent
        // can be filled too.
        addExtra(i, page, details);
        return i;
    }

    static Intent addExtra(Intent i, DefaultEPaymentEditDetailsActivity.Page page, EPaymentViewModel details) {
        i.putExtra(EXTRA_PAGE, page);
        i.putExtra(EXTRA_EPAYMENT, details);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The worker is added only on a fresh start; after recreation the fragment manager has
        // restored it, so it is looked up by tag instead of added twice.
        if (savedInstanceState == null) {
            mInvoiceWorker = EPaymentInvoiceWorker.newInstance();
            getSupportFragmentManager().beginTransaction().add(mInvoiceWorker, TAG_WORKER).commit();
        } else
            mInvoiceWorker = (EPaymentInvoiceWorker) getSupportFragmentManager().findFragmentByTag(TAG_WORKER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.epayment_edit_menu_no, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private EFakturaModel getEFakturaModel() {
        EPaymentViewModel d = getDetails();
        if (d == null || !(d instanceof EFakturaModel))
            return null;
        return (EFakturaModel) d;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_view_invoice) {
            showProgressDialog(R.string.epayment_welcome_downloadAndOpenPDF_label);
            // getEFakturaModel gives null when the details are not an e-invoice, and that null is
            // passed on to the worker unchanged.
            mInvoiceWorker.openInvoice(getEFakturaModel(), getDetails().getLabel());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void done() {
        // Worker callback; closes the dialog opened in onOptionsItemSelected.
        cancelProgressDialog();
    }

    @Override
    public void onTextChanged(AbstractTextFragment fragment, String text, boolean highlight) {
        super.onTextChanged(fragment, text, highlight);

        // Runs after the default handling, for every text fragment, and overwrites the debtor
        // message with the latest text.
        getDetails().getDebtorResource().setMessage(text);
    }
}
