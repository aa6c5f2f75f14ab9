package dk.daldelia.android.messagethread;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import dk.daldelia.android.messagethread.model.FileRef;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * A file the user has chosen to send: its Uri, and the name, type and size read from it.
 */
public class FileHandler {
    private static final String TAG = FileHandler.class.getSimpleName();
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    private final Uri uri;
    private FileRef fileRef;

    public FileHandler(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * The FileRef made by getMetaData; the user may rename it before it is sent.
     */
    public FileRef getFileRef() {
        return fileRef;
    }

    /**
     * Reads the name and size from the content resolver (a file Uri from the file itself) and the
     * type from the resolver or else from the name's extension.
     */
    public FileRef getMetaData(Context context) {
        String name = uri.getLastPathSegment();
        long size = 0;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            size = new File(uri.getPath()).length();
        } else {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (nameIndex >= 0 && cursor.getString(nameIndex) != null) {
                            name = cursor.getString(nameIndex);
                        }
                        if (sizeIndex >= 0) {
                            size = cursor.getLong(sizeIndex);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        String contentType = context.getContentResolver().getType(uri);
        if (contentType == null) {
            contentType = URLConnection.guessContentTypeFromName(name);
        }
        fileRef = new FileRef(uri, name, contentType == null ? DEFAULT_CONTENT_TYPE : contentType, size);
        return fileRef;
    }

    /**
     * A path on this device to read the file from: the file itself for a file Uri, the media
     * store's path when it has one, else a copy of the content in the cache folder. Null when the
     * content cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null && new File(cursor.getString(0)).canRead()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.d(TAG, "No path column for " + uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        File folder = new File(context.getCacheDir(), "attachments");
        File copy = new File(folder, String.valueOf(uri.toString().hashCode()));
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            folder.mkdirs();
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            return copy.getPath();
        } catch (Exception e) {
            Log.w(TAG, "Cannot read " + uri, e);
            return null;
        }
    }
}
