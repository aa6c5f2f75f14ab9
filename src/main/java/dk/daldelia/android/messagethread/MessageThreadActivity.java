/*
 * Shows a set of message threads as swipeable pages, one fragment per thread, opening at the
 * position passed in the launch intent and keeping the toolbar subtitle set to the visible
 * thread's subject. The thread array and the pager's scroll lock come from saved state when the
 * activity is recreated, otherwise from the intent. Attaching a file starts from the menu or from
 * a fragment's permission request and passes through the write-storage permission check, an
 * optional rationale dialog and the permission result. It then reaches the current page's
 * fragment, whose capture or selection results, file-attached callback and rename dialog all route
 * back through this activity to that same fragment.
 */
package dk.daldelia.android.messagethread;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultSnackbar;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.MessageThreadListener;
import dk.daldelia.android.messagethread.model.FileRef;
import dk.daldelia.android.messagethread.model.Message;
import dk.daldelia.android.messagethread.model.MessageThread;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

public class MessageThreadActivity extends AbstractTaskActivity implements MessageThreadFragment.CallBack, EditFileNameDialog.EditFileNameListener, MessageThreadListener {

    private static final String TAG = MessageThreadActivity.class.getSimpleName();

    // CONSTANTS
    public static final int PERMISSIONS_REQUEST_CODE_ATTACH_FILE = 801;

    /**
     * Prefixing with the class name keeps these keys apart from other extras; the threads key
     * serves both as the intent extra and as the saved-state key.
     */
    private static final String DATA_MESSAGE_THREADS = MessageThreadActivity.class.getName() + ".DATA_MESSAGE_THREADS";
    private static final String DATA_POSITION = MessageThreadActivity.class.getName() + ".DATA_POSITION";
    private static final String DATA_PAGER_SCROLLING = MessageThreadActivity.class.getName() + ".DATA_PAGER_SCROLLING";

    // COLLABORATORS
    private MessageThreadAdapter mAdapter = null;
    private MenuItem mAttachMenu;

    // CONTEXT
    private MessageThread[] mMessageThreads = null;

    /**
     * The position must index into threads, since onCreate calls getItem with it directly.
     */
    public static Intent getLauncherIntent(Context context, MessageThread[] threads, int position) {
        Intent intent = new Intent(context, MessageThreadActivity.class);
        intent.putExtra(DATA_MESSAGE_THREADS, threads);
        intent.putExtra(DATA_POSITION, position);
        return intent;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the saved array wins and the pager keeps its scroll lock, which defaults
        // to scrollable when absent.
        if(savedInstanceState != null) {
            mMessageThreads = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_MESSAGE_THREADS), MessageThread.class);
            getViewPager().setScrollable(savedInstanceState.getBoolean(DATA_PAGER_SCROLLING, true));
        }

        // Falls back to the intent both on first creation and when the saved array came back null.
        if(mMessageThreads == null) {
            mMessageThreads = MobilebankApplication.getArray(getIntent().getSerializableExtra(DATA_MESSAGE_THREADS), MessageThread.class);
        }
        // Read from the intent even on recreation, so the pager is set back to the launch position
        // rather than the last viewed page.
        int position = getIntent().getIntExtra(DATA_POSITION, 0);

        mAdapter = new MessageThreadAdapter();

        getViewPager().setOffscreenPageLimit(0);
        getViewPager().setAdapter(mAdapter);
        getLinePageIndicator().setViewPager(getViewPager());
        // getItem builds a new fragment from mMessageThreads[newPage], so the subject comes from
        // the array entry rather than the page on screen; swiping to page 2 shows the subject of
        // mMessageThreads[2].
        getLinePageIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int newPage) {
                if (mAdapter != null) {
                    setSubtitle(mAdapter.getItem(newPage).getInitialMessageThread().getSubject());
                }
            }
        });
        // With a starting position of 0 the current item does not change, so the subtitle for the
        // first shown page is set explicitly below.
        getViewPager().setCurrentItem(position);
        setSubtitle(mAdapter.getItem(position).getInitialMessageThread().getSubject());
        // Keeps the keyboard closed when the activity opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Lets this activity receive thread-loaded and message-added events through
        // MessageThreadListener.
        GenericListener.registerListener(this, MessageThreadListener.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messagethread_menu, menu);
        mAttachMenu = menu.findItem(R.id.action_attach);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The menu event is consumed in both branches; when permission is missing, the attach
        // continues in onRequestPermissionsResult.
        if (item.getItemId() == R.id.action_attach) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission WRITE_EXTERNAL_STORAGE not granted");
                requestWriteExternalStoragePermissions(PERMISSIONS_REQUEST_CODE_ATTACH_FILE);
                return true;
            } else {
                Log.d(TAG, "Permission WRITE_EXTERNAL_STORAGE already granted");
                getCurrentFragment().attachFile();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void requestWriteExternalStoragePermissions(final int permissionRequestCode) {

        // A rationale dialog goes first when the platform says one should be shown; its OK button
        // lands in alertOk with the same request code.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showAlertDialog(getString(R.string.communication_permission_file_access_rationale_title),
                    getString(R.string.communication_permission_file_access_rationale_label, MobilebankConfiguration.getInstance().getApplicationName()), permissionRequestCode);

        } else {

            ActivityCompat.requestPermissions(MessageThreadActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
        }
    }

    @Override
    public void alertOk(final int requestCode) {
        Log.d(TAG, "Permission WRITE_EXTERNAL_STORAGE - request permission");
        ActivityCompat.requestPermissions(MessageThreadActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult - requestCode: " + requestCode);

        switch (requestCode) {
            // A denial where no rationale should be shown, typically after "don't ask again", can
            // only be undone in system settings, so the snackbar offers a way there.
            case PERMISSIONS_REQUEST_CODE_ATTACH_FILE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getCurrentFragment().attachFile();

                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(MessageThreadActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showSnackbar();
                    }
                }
                return;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_MESSAGE_THREADS, mMessageThreads);
        // The boolean is stored boxed through putSerializable and read back with getBoolean in
        // onCreate.
        outState.putSerializable(DATA_PAGER_SCROLLING, getViewPager().isScrollable());
    }

    @Override
    protected int getTitleId() {
        return R.string.communication_thread_title;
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
    protected PagerType getPagerType() {
        return PagerType.LineIndicator;
    }

    @Override
    public void messageThreadLoaded(MessageThread messageThread) {
        Log.d(TAG, "Messages loaded for thread " + messageThread.getEntityKey());
    }

    @Override
    public void enablePaging(boolean enabled) {
        getViewPager().setScrollable(enabled);
    }

    @Override
    public void messageAdded(Message message) {
        // A null token is passed when nothing has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    /**
     * Every getItem call creates a fresh fragment; the base adapter tracks the fragments actually
     * attached, which getCurrentFragment reads.
     */
    private class MessageThreadAdapter extends MobilbankFragmentStatePagerAdapter<MessageThreadFragment> {

        public MessageThreadAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public MessageThreadFragment getItem(int position) {
            return MessageThreadFragment.newInstance(mMessageThreads[position]);
        }

        @Override
        public int getCount() {
            return mMessageThreads.length;
        }
    }

    /**
     * Depends on the base adapter having registered a fragment for the pager's current item; the
     * permission, activity-result and rename paths all go to this fragment.
     */
    private MessageThreadFragment getCurrentFragment() {
        return mAdapter.getRegisteredFragment(getViewPager().getCurrentItem());
    }

    private void showSnackbar() {
        // Opens this app's details page in system settings, where the permission can be granted by
        // hand.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        DefaultSnackbar.showLongSnackbarWithAction(getMainContentFrame(), R.string.app_permission_goto_settings_label, R.string.app_permission_goto_settings_action, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed capture and selection results are dropped before the fragment is
        // looked up.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        MessageThreadFragment fragment = getCurrentFragment();

        // GetOrCaptureUtil starts capture and file selection with these codes. Other codes are
        // ignored.
        switch (requestCode) {
            // Image capture
            case GetOrCaptureUtil.REQUEST_CODE_CAPTURE_IMAGE:
                fragment.handleImageCapture(data);
                break;

            // File selection
            case GetOrCaptureUtil.REQUEST_CODE_SELECT_FILE:
                fragment.handleFile(data);
                break;
        }
    }

    @Override
    public void onFileAttached(FileRef fileRef) {
        showEditFileNameDialog(fileRef);
    }

    @Override
    public void onNewMessageThreadCreated() {
        // Do nothing
    }

    @Override
    public void onMessageAdded() {
        // Do nothing
    }

    @Override
    public void onMessagesRead() {
        // Do nothing
    }

    @Override
    public void requestPermission(final int permissionRequestCode) {
        // Called when the user should be asked for permission
        requestWriteExternalStoragePermissions(permissionRequestCode);
    }

    public void showEditFileNameDialog(FileRef fileRef) {
        EditFileNameDialog editFileNameDialog = EditFileNameDialog.newInstance(fileRef.getFileUri(), fileRef.getFileName());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Allowing state loss lets the dialog be added even when called after state was saved,
        // such as from the onActivityResult path; the dialog is then not restored on recreation.
        ft.add(editFileNameDialog, null);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onFinishedEditFileName(Uri fileUri, String curFileName) {
        // The new name goes to whichever page is current when the dialog finishes, which is
        // assumed to be the page that attached the file.
        getCurrentFragment().updateFileName(fileUri, curFileName);
    }

}
