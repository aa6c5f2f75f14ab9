/*
 * Hosts the screen for writing a new message thread: the launcher intent carries a MessageThread
 * into a NewMessageThreadFragment, and the activity handles what the fragment needs from its host.
 * The attach menu item runs the storage permission flow (check, optional rationale dialog,
 * request, result) and calls the fragment's attachFile once permission is granted. Picker and
 * camera results arrive in onActivityResult and are passed on to the fragment. The fragment's
 * onFileAttached callback opens a rename dialog, whose result goes back through updateFileName.
 * When the fragment reports a sent message, the activity ends with RESULT_OK.
 */
package dk.daldelia.android.messagethread;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultSnackbar;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.messagethread.model.FileRef;
import dk.daldelia.android.messagethread.model.MessageThread;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class NewMessageThreadActivity extends AbstractTaskActivity implements
        NewMessageThreadFragment.CallBack, EditFileNameDialog.EditFileNameListener {

    private final static String TAG_NEW_MESSAGE_FRAGMENT = NewMessageThreadActivity.class.getName()+".TAG";

    private final static String DATA_MESSAGE = NewMessageThreadActivity.class.getName()+".DATA_MESSAGE";

    public static final int PERMISSIONS_REQUEST_CODE_ATTACH_FILE = 801;

    /**
     * Starts the screen with an empty MessageThread, so the fragment receives a non-null initial
     * message through this path.
     */
    public static Intent getLauncherIntent(Context ctx) {
        return getLauncherIntent(ctx, new MessageThread());
    }

    public static Intent getLauncherIntent(Context ctx, MessageThread msg) {
        Intent intent = new Intent(ctx, NewMessageThreadActivity.class);
        intent.putExtra(DATA_MESSAGE, msg);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessageThread msg = (MessageThread) getIntent().getSerializableExtra(NewMessageThreadActivity.DATA_MESSAGE);
        // After a recreation the fragment manager has already restored the tagged fragment, so
        // adding it again would stack a second copy over it.
        if (getFragment() == null) {
            getSupportFragmentManager().beginTransaction().add(
                    getMainContentFrameResourceId(), NewMessageThreadFragment.newInstance(msg),
                    TAG_NEW_MESSAGE_FRAGMENT).commit();
        }
    }

    private NewMessageThreadFragment getFragment() {
        return (NewMessageThreadFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_NEW_MESSAGE_FRAGMENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messagethread_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_attach) {
            // check for permissions and act accordingly
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG_NEW_MESSAGE_FRAGMENT, "Permission WRITE_EXTERNAL_STORAGE not granted");

                // The outcome arrives in onRequestPermissionsResult, which only acts on
                // PERMISSIONS_REQUEST_CODE_ATTACH_FILE.
                requestWriteExternalStoragePermissions(PERMISSIONS_REQUEST_CODE_ATTACH_FILE);
            } else {
                Log.d(TAG_NEW_MESSAGE_FRAGMENT, "Permission WRITE_EXTERNAL_STORAGE already granted");

                getFragment().attachFile();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void requestWriteExternalStoragePermissions(int requestCode) {
        // When a rationale is due, the rationale dialog comes first and alertOk makes the actual
        // request once the user confirms it.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Permission denied and "do not ask again" not checked
            BankConfiguration config = MobilebankConfiguration.getInstance();
            showAlertDialog(getString(R.string.communication_permission_file_access_rationale_title),
                    getString(R.string.communication_permission_file_access_rationale_label, config.getApplicationName()), requestCode);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * The user accepted the rationale dialog, so the storage permission is requested.
     * @param requestCode defines the request intent
     */
    @Override
    public void alertOk(int requestCode) {
        Log.d(TAG_NEW_MESSAGE_FRAGMENT, "Permission WRITE_EXTERNAL_STORAGE - request permission");
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG_NEW_MESSAGE_FRAGMENT, "onRequestPermissionsResult - requestCode: "+requestCode);
        switch(requestCode) {
            case PERMISSIONS_REQUEST_CODE_ATTACH_FILE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    getFragment().attachFile();
                } else {
                    // A denial with no rationale allowed means the system will not show the prompt
                    // again, so the only way left is the app settings screen offered by the
                    // snackbar.
                    boolean neverAskAgain = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (neverAskAgain) {
                        showSnackbar();
                    }
                }

                return;
            }
        }
    }

    private void showSnackbar() {
        // Opens this app's details page in system settings, where the user can grant the storage
        // permission by hand; NEW_TASK starts it as its own task.
        Intent intentsetting = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intentsetting.addCategory(Intent.CATEGORY_DEFAULT);
        intentsetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        DefaultSnackbar.showLongSnackbarWithAction(getMainContentFrame(),
                R.string.app_permission_goto_settings_label,
                R.string.app_permission_goto_settings_action,
                intentsetting);
    }

    protected int getTitleId() {
        return R.string.messages_send_title;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    public void onMessageSent() {
        // RESULT_OK tells the launching screen that a thread was created.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks and captures are dropped here, so the fragment handlers only
        // see completed results.
        if (resultCode != RESULT_OK) {
            return;
        }
        NewMessageThreadFragment fragment = getFragment();
        switch (requestCode) {
            case GetOrCaptureUtil.REQUEST_CODE_CAPTURE_IMAGE:
                fragment.handleImageCapture(data);
                break;
            case GetOrCaptureUtil.REQUEST_CODE_SELECT_FILE:
                fragment.handleFile(data);
                break;
        }
    }

    @Override
    public void onFileAttached(FileRef fileRef) {
        // Runs for each newly attached file and for each tap on an attachment's edit control, so
        // both open the rename dialog.
        showEditFileNameDialog(fileRef);
    }

    @Override
    public void onFinishedEditFileName(Uri fileUri, String fileName) {
        getFragment().updateFileName(fileUri, fileName);
    }

    public void showEditFileNameDialog(FileRef ref) {
        EditFileNameDialog editFileNameDialog =  EditFileNameDialog.newInstance(ref.getFileUri(), ref.getFileName());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(editFileNameDialog, null);
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved, where commit would throw; the dialog may then be missing after a recreation.
        ft.commitAllowingStateLoss();
    }
}
