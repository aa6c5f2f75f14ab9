package dk.daldelia.android.messagethread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Lets the user take a picture or pick a file to attach. The result comes back to the activity's
 * onActivityResult with request code 1 (picture, stored at getCurrentImageUri) or 2 (file, its Uri
 * in the data).
 */
public class GetOrCaptureUtil {
    private static final String TAG = GetOrCaptureUtil.class.getSimpleName();

    static final int REQUEST_CODE_CAPTURE_IMAGE = 1;
    static final int REQUEST_CODE_SELECT_FILE = 2;

    private static final String DATA_CURRENT_IMAGE_FILE = GetOrCaptureUtil.class.getName() + ".DATA_CURRENT_IMAGE_FILE";
    private static final String DATA_CURRENT_IMAGE_URI = GetOrCaptureUtil.class.getName() + ".DATA_CURRENT_IMAGE_URI";

    private File mCurrentImageFile;
    private Uri mCurrentImageUri;

    /**
     * Asks whether to take a picture or pick a file; without the camera the file picker opens at
     * once. A null title gives the default one.
     */
    public void openMediaSelector(final Activity activity, CharSequence title, boolean withCamera) {
        if (!withCamera) {
            selectFile(activity);
            return;
        }
        CharSequence[] choices = {
                activity.getString(R.string.communication_attach_camera_action),
                activity.getString(R.string.communication_attach_file_action)};
        new AlertDialog.Builder(activity)
                .setTitle(title != null ? title : activity.getString(R.string.communication_attach_title))
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            captureImage(activity);
                        } else {
                            selectFile(activity);
                        }
                    }
                })
                .show();
    }

    private void selectFile(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
    }

    /**
     * The camera writes the picture to a new file in the app's download folder, which the app's
     * file provider shares.
     */
    private void captureImage(Activity activity) {
        try {
            File folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            folder.mkdirs();
            mCurrentImageFile = File.createTempFile("IMG_" + System.currentTimeMillis(), ".jpg", folder);
        } catch (IOException e) {
            Log.w(TAG, "Cannot create the picture file", e);
            return;
        }
        mCurrentImageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", mCurrentImageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentImageUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE);
    }

    /**
     * Lets the media scanner add the picture just taken, so it shows in the gallery.
     */
    public void addPictureToGallery(Activity activity) {
        if (mCurrentImageFile != null) {
            MediaScannerConnection.scanFile(activity, new String[]{mCurrentImageFile.getPath()}, null, null);
        }
    }

    public Uri getCurrentImageUri() {
        return mCurrentImageUri;
    }

    /**
     * Keeps the picture being taken in the screen's saved state, so that a capture result reaching
     * the recreated screen finds it again through restoreState.
     */
    public void saveState(Bundle outState) {
        outState.putSerializable(DATA_CURRENT_IMAGE_FILE, mCurrentImageFile);
        outState.putParcelable(DATA_CURRENT_IMAGE_URI, mCurrentImageUri);
    }

    public void restoreState(Bundle savedInstanceState) {
        mCurrentImageFile = (File) savedInstanceState.getSerializable(DATA_CURRENT_IMAGE_FILE);
        mCurrentImageUri = savedInstanceState.getParcelable(DATA_CURRENT_IMAGE_URI);
    }
}
