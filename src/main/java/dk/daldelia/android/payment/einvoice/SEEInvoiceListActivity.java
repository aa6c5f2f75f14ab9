/*
 * Lists e-invoices in a fragment built from the invoice array in its launch intent. Picking one
 * opens the form activity for a result, and a RESULT_OK reply makes the list fragment reload its
 * invoices.
 */
package dk.daldelia.android.payment.einvoice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import dk.daldelia.android.payment.einvoice.model.EInvoiceSE;

public class SEEInvoiceListActivity extends AbstractSEEInvoiceActivity implements SEEInvoiceListFragment.Callback
{
private static final int REQUEST_CODE_EINVOICE_FORM = 455;
private static final String TAG_EINVOICE_LIST_FRAGMENT = SEEInvoiceListActivity.class.getName() + "TAG_EINVOICE_LIST_FRAGMENT";
private static final String DATA_EINVOICE = SEEInvoiceListActivity.class.getName() + "DATA_EINVOICE";

public static Intent getLauncherIntent(final Context context)
{
    return new Intent(context, SEEInvoiceListActivity.class);
}

@Override
protected void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);
    // On recreation the fragment manager restores the list fragment, so it is only added on first
    // creation; onActivityResult finds it by the same tag.
    if (savedInstanceState == null)
    {
        getSupportFragmentManager().beginTransaction().add(getMainContentFrameResourceId(), SEEInvoiceListFragment.newInstance(getEInvoices()), TAG_EINVOICE_LIST_FRAGMENT).commit();
    }
}

@Override
protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
{
    super.onActivityResult(requestCode, resultCode, data);
    // Only a RESULT_OK reply from the form request triggers a reload.
    if (requestCode == REQUEST_CODE_EINVOICE_FORM && resultCode == RESULT_OK)
    {
        ((SEEInvoiceListFragment) getSupportFragmentManager().findFragmentByTag(
            TAG_EINVOICE_LIST_FRAGMENT)).loadEInvoicesAndRefreshView();
    }
}

@Override
public void onEInvoiceSelected(final EInvoiceSE eInvoice)
{
    // The form activity gets the plain invoice inside the selected item, not the item itself.
    startActivityForResult(SEEInvoiceFormActivity.getLauncherIntent(this, eInvoice.getEinvoice()),
        REQUEST_CODE_EINVOICE_FORM);
}

private EInvoiceSE[] getEInvoices()
{
    return (EInvoiceSE[]) getIntent().getSerializableExtra(DATA_EINVOICE);
}

}
