/*
 * Sends one HTTP POST with form-encoded parameters as its body and, on a 200 answer, streams the
 * response body into the given file. Every failure returns false instead of throwing, whether it
 * is a bad URL, a non-200 status or a failed read or write. The connection is always released in
 * the finally block.
 */
package dk.daldelia.android.payment.einvoice;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an e-invoice specification: posts the form parameters to the link and writes the
 * answer to the file.
 */
public class SpecificationDownloader {

    private static final String TAG = SpecificationDownloader.class.getSimpleName();

    /**
     * @return true when the server answered 200 and the whole body was written to the file.
     */
    public static boolean DownloadFile(String url, File file, String postParams) {
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet, so the method, the output flag and the content
            // type must all be set before getOutputStream opens the connection.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(postParams.getBytes("UTF-8"));
            }
            // The status is read only after the body stream has been closed. On any status other
            // than 200 the file is never opened, so it stays as it was.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); FileOutputStream fileOut = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    fileOut.write(buffer, 0, read);
                }
            }
            return true;
        } catch (Exception e) {
            // The URL is logged together with the exception so the failing download can be traced.
            Log.w(TAG, "Unable to download " + url, e);
            return false;
        } finally {
            // The connection is null only when parsing the URL or openConnection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
