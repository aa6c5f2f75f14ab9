/*
 * Base for the e-invoice screens: it downloads an invoice specification PDF through a worker
 * fragment and opens it in an external viewer. onDownloadSpecificationPdf shows a progress
 * indicator and hands the EInvoiceSE to the worker. The worker reports back through the
 * SpecificationDownloadWorker.Callback methods, and the success, failure and error callbacks each
 * hide the indicator. A downloaded file is passed to a PDF viewer as a FileProvider content URI.
 * If no viewer is installed, a toast says so.
 */
package dk.daldelia.android.payment.einvoice;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSE;

import java.io.File;
import java.util.List;

public class AbstractSEEInvoiceActivity extends AbstractSignActivity implements SpecificationDownloadWorker.Callback
{
    /**
     * Tag under which the worker fragment is stored, so a later request finds and reuses the same
     * worker.
     */
    private static final String TAG_DOWNLOAD_WORKER = SEEInvoiceListActivity.class.getName() + "TAG_DOWNLOAD_WORKER";
    private SpecificationDownloadWorker mWorker;

    @Override
    protected int getTitleId()
    {
        return R.string.einvoice_title;
    }

    @Override
    protected boolean isSecure()
    {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration config)
    {
        return true;
    }

    @Override
    protected boolean showActionbarUp()
    {
        return true;
    }

    @Override
    public void onPdfDownloaded(final String filePath)
    {
        // Posted through runOnUiThread so the view work happens on the UI thread whichever thread
        // delivers the callback; on the UI thread it runs at once.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                hideProgressIndicator();
            }
        });

        File specificationFile = new File(filePath);
        PackageManager pm = getPackageManager();
        // Probe intent carrying only a MIME type, used to ask whether any installed activity can
        // show a PDF before a real URI is built.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("application/pdf");

        List<ResolveInfo> list =
                pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (list.size() > 0)
        {
            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared for the app. getUriForFile throws IllegalArgumentException for a file
            // outside that provider's configured paths.
            Uri path = FileProvider.getUriForFile(getApplicationContext(),
                    getApplicationContext().getPackageName() + ".provider", specificationFile);

            Intent target = new Intent(Intent.ACTION_VIEW);
            // Grants the viewer access to the content URI, which it could not otherwise open
            // because the file belongs to this app.
            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            target.setDataAndType(path, "application/pdf");

            this.startActivity(target);
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    DefaultToast.createText(AbstractSEEInvoiceActivity.this, dk.daldelia.android.R.string.epayment_welcome_noPDFReader_label, Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    @Override
    public void onPdfDownloadFailed()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                hideProgressIndicator();
                showAlertDialog(R.string.einvoice_specification_error_title, R.string.einvoice_specification_error_text);
            }
        });
    }

    public void onDownloadSpecificationPdf(EInvoiceSE invoice)
    {
        showProgressIndicator();

        // Get the worker fragment if it exists else create a new one
        mWorker = (SpecificationDownloadWorker) getSupportFragmentManager().findFragmentByTag(TAG_DOWNLOAD_WORKER);
        // Reusing the worker found by tag keeps a single worker attached instead of adding a new
        // one per request.
        if (mWorker == null)
        {
            mWorker = SpecificationDownloadWorker.newInstance();
            // commitAllowingStateLoss does not throw if the activity state is already saved; in
            // that case the added worker is not kept if the activity is restored.
            getSupportFragmentManager().beginTransaction().add(mWorker, TAG_DOWNLOAD_WORKER).commitAllowingStateLoss();
        }

        // Download pdf
        mWorker.getPdf(invoice);
    }

    @Override
    public void onWorkerError()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                hideProgressIndicator();
                DefaultToast.showShortToast(R.string.einvoice_link_error);
            }
        });

    }

    /**
     * Left empty: the indicator is shown by onDownloadSpecificationPdf and hidden by the result
     * callbacks.
     */
    @Override
    public void onWorkerStarted()
    {
    }

    @Override
    public void onWorkerDone()
    {
    }
}
