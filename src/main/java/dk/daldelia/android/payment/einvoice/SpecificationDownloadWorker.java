/*
 * Downloads an e-invoice's PDF specification into the app's external Downloads directory and
 * reports progress through Callback. getPdf signals onWorkerStarted and requests the
 * specification; when a ticket comes back it starts a DownloadPdf task with the link, a
 * form-encoded "cert=…&ticket=…" parameter string and "<creditor name>.pdf" as file name. The task
 * checks that the resolved file stays inside the download directory, replaces any existing file,
 * downloads via SpecificationDownloader and calls onPdfDownloaded or onPdfDownloadFailed on the
 * background thread; onWorkerDone follows on the main thread. A service error or missing ticket
 * ends in onWorkerError and no download.
 */
package dk.daldelia.android.payment.einvoice;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSE;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSpecification;
import dk.daldelia.android.payment.einvoice.service.EInvoiceService;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

public class SpecificationDownloadWorker extends AbstractWorker<SpecificationDownloadWorker.Callback> {

    private static final String TAG = SpecificationDownloadWorker.class.getSimpleName();

    public static SpecificationDownloadWorker newInstance() {
        return new SpecificationDownloadWorker();
    }

    public void getPdf(final EInvoiceSE eInvoice) {
        if (hasCallback()) {
            // Sent before the request, so the caller hears of the start even when the service
            // fails at once.
            getCallback().onWorkerStarted();
        }
        EInvoiceService.getSpecification(new AbstractResponseListener<EInvoiceSpecification>(this) {

            @Override
            public void success(EInvoiceSpecification data) {
                // Without a ticket nothing is downloaded, and the error callback is invoked from this
                // branch.
                if (data == null || data.getTicket() == null) {
                    if (hasCallback()) {
                        getCallback().onWorkerError();
                    }
                    return;
                }
                // The catch covers the URL encoding and the cast of the creditor resource. Either
                // failure is logged and reported through the error callback. The creditor name
                // becomes the file name and is checked later by isInsideDirectory.
                try {
                    new DownloadPdf().execute(data.getLink(), "cert=" + URLEncoder.encode(data.getCertificate(), "UTF-8") + "&ticket=" + URLEncoder.encode(data.getTicket(), "UTF-8"), eInvoice.getCreditorResource().getCreditorName() + ".pdf");
                } catch (Exception e) {
                    Log.w(TAG, "Unable to encode data");
                    if (hasCallback()) {
                        getCallback().onWorkerError();
                    }
                }
            }

            @Override
            public void error(NetworkError error, EInvoiceSpecification data) {
                // The base listener handles the error first; the callback then reports it as a
                // worker error.
                super.error(error, data);
                if (hasCallback()) {
                    getCallback().onWorkerError();
                }
            }
        }, eInvoice.getEinvoice());
    }

    public interface Callback {

        void onWorkerStarted();

        void onWorkerDone();

        void onWorkerError();

        void onPdfDownloaded(String path);

        void onPdfDownloadFailed();
    }

    private class DownloadPdf extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final String... args) {
            // Positional arguments, in the order passed to execute in getPdf: link, encoded
            // parameters, file name.
            String url = args[0];
            String urlParams = args[1];
            String fileName = args[2];
            // getExternalFilesDir can return null; the check below then compares against new
            // File(""), whose canonical path is the working directory.
            File downloadDir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(downloadDir, fileName);

            // A creditor name containing "../" or separators can resolve outside the directory;
            // such a name is rejected before any file is touched.
            if (!isInsideDirectory(downloadDir != null ? downloadDir : new File(""), file)) {
                Log.w(TAG, "File name outside download folder");
                if (hasCallback()) {
                    getCallback().onPdfDownloadFailed();
                }
                return null;
            }

            // The old file is removed so the download starts from an empty file; a failed
            // createNewFile is only logged and the download is still attempted.
            if (file.exists()) {
                file.delete();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.w(TAG, "Unable to create file");
            }
            // The downloader's boolean result decides which of the two download callbacks is sent.
            if (SpecificationDownloader.DownloadFile(url, file, urlParams)) {
                if (hasCallback()) {
                    getCallback().onPdfDownloaded(file.getPath());
                }
            } else {
                if (hasCallback()) {
                    getCallback().onPdfDownloadFailed();
                }
            }
            return null;
        }


        private boolean isInsideDirectory(File directory, File file) {
            try {
                String directoryPath = directory.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // The trailing separator stops prefix matches on sibling folders: for directory
                // "/a/Download", "/a/DownloadX/f.pdf" fails "/a/Download/" while
                // "/a/Download/f.pdf" passes.
                return filePath.startsWith(directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator);
            } catch (IOException e) {
                // A path that cannot be resolved counts as outside, so the download is refused.
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            // Sent after every normal return from doInBackground, including the rejected-name and
            // failed-download paths.
            if (hasCallback()) {
                getCallback().onWorkerDone();
            }
        }
    }
}
