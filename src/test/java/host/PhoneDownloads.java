/*
 * Stands in for the system download service in Robolectric tests. enqueue numbers requests from 1,
 * and run later fetches each recorded request over HTTP into a file. For each id it keeps the
 * file's uri and MIME type for the two lookup methods, sets the request's status and broadcasts
 * completion. All state is static and shared by every instance, and clear resets it between tests.
 */
package host;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The phone's download service: Robolectric's DownloadManager only records requests, so the host
 * fetches each one (with its request headers), keeps the file, answers the downloaded file's uri
 * and type, and sends the download-complete broadcast.
 */
@Implements(DownloadManager.class)
public class PhoneDownloads extends ShadowDownloadManager {
    /**
     * Keyed by download id. Only successful fetches get an entry, so lookups for failed or not yet
     * fetched ids return null.
     */
    private static final Map<Long, Uri> URIS = new ConcurrentHashMap<>();
    private static final Map<Long, String> TYPES = new ConcurrentHashMap<>();
    /**
     * Count of requests already fetched, which is also the last id handled. It survives a new
     * DownloadManager until clear resets it, so a later request list shorter than this count is
     * never fetched.
     */
    private static long done;

    /** A real DownloadManager numbers its downloads from 1 (row ids); Robolectric's from 0. */
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        // Robolectric's first request has index 0 and is returned here as id 1.
        return super.enqueue(request) + 1;
    }

    @Implementation
    protected Uri getUriForDownloadedFile(long id) {
        return URIS.get(id);
    }

    @Implementation
    protected String getMimeTypeForDownloadedFile(long id) {
        return TYPES.get(id);
    }

    /** Fetches the requests made since the last call; true when there were any. */
    static boolean run(Context context) {
        PhoneDownloads downloads = Shadow.extract(context.getSystemService(DownloadManager.class));
        boolean any = false;
        while (done < downloads.getRequestCount()) {
            // Ids are 1-based but getRequest takes a 0-based index. With done 0 and two requests,
            // ids 1 and 2 read requests 0 and 1.
            long id = ++done;
            ShadowRequest shadow = Shadow.extract(downloads.getRequest(id - 1));
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getUri().toString()).openConnection();
                for (Pair<String, String> header : shadow.getRequestHeaders()) {
                    connection.addRequestProperty(header.first, header.second);
                }
                Uri destination = shadow.getDestination();
                // A file: destination is used as given; any other or absent destination goes to
                // the cache dir as "download-<id>".
                File file = destination != null && "file".equals(destination.getScheme())
                    ? new File(destination.getPath()) : new File(context.getCacheDir(), "download-" + id);
                // Files.copy does not create missing directories.
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // A MIME type set on the request wins over the server's Content-Type.
                String type = shadow.getMimeType() != null ? shadow.getMimeType().toString() : connection.getContentType();
                URIS.put(id, Uri.fromFile(file));
                // Parameters are cut off: "application/pdf; charset=binary" becomes
                // "application/pdf".
                TYPES.put(id, type == null ? "application/octet-stream" : type.split(";")[0]);
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                // Any exception, from connecting, reading or writing, marks the request failed and
                // records no uri or type.
                shadow.setStatus(DownloadManager.STATUS_FAILED);
            }
            // Sent for failures as well as successes, so the app always hears about each id.
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            any = true;
        }
        return any;
    }

    static void clear() {
        URIS.clear();
        TYPES.clear();
        done = 0;
    }
}
