/*
 * Builds and sends a new message thread: the user picks a category, types a subject and body, may
 * attach files, and the send icon submits it all through MessageThreadService. Categories are
 * loaded from the service for a new fragment instance and shown in a spinner whose adapter hides
 * an extra placeholder entry at the end, so selecting that position means no category. Attachments
 * live in mFiles keyed by content URI, and the attachment rows are rebuilt from that map. The host
 * activity, reached through CallBack, passes camera and picker results into handleImageCapture and
 * handleFile, is told of each attachment so it can ask for a file name, and is told when sending
 * succeeds.
 */
package dk.daldelia.android.messagethread;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.messagethread.model.FileRef;
import dk.daldelia.android.messagethread.model.Message;
import dk.daldelia.android.messagethread.model.MessageThread;
import dk.daldelia.android.messagethread.model.MessageThreadCategory;
import dk.daldelia.android.messagethread.model.MessageThreadCategoryList;
import dk.daldelia.android.messagethread.service.MessageThreadService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewMessageThreadFragment  extends AbstractTaskFragment {
    /**
     * save state params
     */
    private static final String DATA_INITIAL_MESSAGE =
            NewMessageThreadFragment.class.getName()+".DATA_INITIAL_MESSAGE";
    private static final String DATA_CATEGORY_POSITION =
            NewMessageThreadFragment.class.getSimpleName()+".DATA_CATEGORY_POSITION";
    private static final String TAG =
            NewMessageThreadFragment.class.getSimpleName();

    /** DATA */
    // Store the message category currently selected.
    private int mCategorySelected = -1;
    // The the initial message
    private MessageThread mMessageThread = null;
    /**
     * Created by attachFile, and after a recreation again from the saved state. handleImageCapture
     * reads the capture URI from it, so it must hold the capture that was started.
     */
    private GetOrCaptureUtil mGetOrCaptureUtil;
    // Store the uri of all the files currently selected.
    private Map<Uri, FileHandler> mFiles = new HashMap<>();
    /** END_DATA */

    /** UI */
    private Spinner mCategory;
    /**
     * The categories as returned by the service, without the placeholder that the spinner's list
     * gets.
     */
    private MessageThreadCategory[] mCategories;
    private EditText mSubject;
    private EditText mBody;
    private ViewGroup mAttachments;
    private ImageView mSendIcon;
    /**
     * Survives view recreation while this fragment instance lives; when set, onActivityCreated
     * reattaches it instead of loading the categories again.
     */
    private HintAdapter mAdapter;
    /** END_UI */
    private CallBack mCallBack;

    /**
     * NewMessageThread with an initial message, to base this new message on.
     * OPTIONAL
     *
     * @param msg the inital message to base this message on
     * @return the new fragment
     */
    public static NewMessageThreadFragment newInstance(MessageThread msg) {
        NewMessageThreadFragment fragment = new NewMessageThreadFragment();
        Bundle data = new Bundle();
        data.putSerializable(DATA_INITIAL_MESSAGE, msg);
        fragment.setArguments(data);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CallBack, or this cast throws ClassCastException when
        // the fragment attaches.
        mCallBack = (CallBack) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.messagethread_new, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCategory = (Spinner) getView().findViewById(R.id.messageCategory);
        mSubject = (EditText) getView().findViewById(R.id.messageSubject);
        mBody = (EditText) getView().findViewById(R.id.messageBody);
        // Without saved state, mCategorySelected stays -1 until setupCategorySpinner turns it into
        // the placeholder position.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(DATA_CATEGORY_POSITION)) {
                mCategorySelected = savedInstanceState.getInt(DATA_CATEGORY_POSITION);
            }
            // A capture started before the recreation still reports to handleImageCapture.
            if (mGetOrCaptureUtil == null) {
                // Only rebuilt when the field is null, that is for a new fragment instance created
                // from saved state; an instance that survived keeps the helper it already has.
                mGetOrCaptureUtil = new GetOrCaptureUtil();
                mGetOrCaptureUtil.restoreState(savedInstanceState);
            }
        }
        // mAdapter is null on a new instance, which starts the network load; otherwise the loaded
        // categories are attached to the new spinner view.
        if (mAdapter == null) {
            loadCategories();
        } else {
            mCategory.setAdapter(mAdapter);
        }
        // The initial message is read from the arguments once per fragment instance.
        if(mMessageThread == null) {
            mMessageThread = (MessageThread) getArguments().getSerializable(DATA_INITIAL_MESSAGE);
        }
        mAttachments = (ViewGroup) findViewById(R.id.attachmentTable);
        mSendIcon = (ImageView) findViewById(R.id.btnSend);
        // The icon starts light gray (not ready); toggleSendIcon switches it to gray only when
        // category, subject and body are all valid.
        mSendIcon.setColorFilter(Color.LTGRAY);
        mSendIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createNewThread();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The category position and a capture in progress go into the saved state. Attachments
        // in mFiles are not saved.
        outState.putInt(DATA_CATEGORY_POSITION, mCategorySelected);
        // mGetOrCaptureUtil stays null until attachFile runs or a restore creates it, so before
        // that there is no capture state to save.
        if (mGetOrCaptureUtil != null) {
            mGetOrCaptureUtil.saveState(outState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Watchers are added here and removed in onPause; addTextChangedListener keeps every
        // listener added, so the pairing keeps toggleSendIcon from running several times per edit.
        mSubject.addTextChangedListener(mValidWatcher);
        mBody.addTextChangedListener(mValidWatcher);
        mCategory.setOnItemSelectedListener(mCategoryListener);
        Log.d(TAG, "mCategory selected item pos: " + mCategory.getSelectedItemPosition());
        // The posted setSelection runs after the spinner has been laid out, so the stored position
        // is applied again once the adapter and views are ready.
        mCategory.setSelection(mCategorySelected);
        if (mCategory != null && mCategory.getAdapter() != null) {
            mCategory.post(new Runnable() {
                @Override
                public void run() {
                    mCategory.setSelection(mCategorySelected);
                }
            });
        }
        // Rebuilds the attachment rows from mFiles on every resume, clearing the old rows first so
        // none appear twice.
        updateAttachmentsView();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSubject.removeTextChangedListener(mValidWatcher);
        mBody.removeTextChangedListener(mValidWatcher);
        if (mCategory != null) {
            // Storing the position on pause lets onSaveInstanceState and the next onResume restore
            // the same category.
            mCategorySelected = mCategory.getSelectedItemPosition();
        }
    }

    public void reset() {
        // getCount excludes the placeholder, so selecting position getCount shows the placeholder
        // hint again; with 3 categories that is position 3.
        mCategory.setSelection(mCategory.getAdapter().getCount());
        mBody.setText(null);
        mSubject.setText(null);
        mFiles.clear();
        mAttachments.removeAllViews();
    }

    /** Validate content **/

    private void toggleSendIcon(){
        // Only the icon tint reflects validity; a click still runs createNewThread, which checks
        // again through validateAll.
        if(isValidSubject() && isValidCategory() && isValidMsgText()) {
            mSendIcon.setColorFilter(Color.GRAY);
        } else {
            mSendIcon.setColorFilter(Color.LTGRAY);
        }
    }

    private boolean isValidSubject(){
        return !TextUtils.isEmpty(mSubject.getText().toString());
    }
    private boolean isValidCategory(){
        // The placeholder sits at index getCount(), so selecting it counts as no category: with
        // categories A, B, C the list holds 4 items, getCount returns 3, and position 3 is
        // invalid.
        return mCategory.getAdapter() != null
                && mCategory.getSelectedItemPosition() != mCategory.getAdapter().getCount();
    }
    private boolean isValidMsgText(){
        return !TextUtils.isEmpty(mBody.getText().toString());
    }

    /**
     * Runs every check instead of stopping at the first failure, so every invalid field gets its
     * error marker in one pass; only the subject and body errors are cleared first.
     */
    private boolean validateAll(){
        boolean result, isValidCategory, isValidSubject, isValidMessage;
        isValidCategory = isValidSubject = isValidMessage = true;
        // reset all ui
        mSubject.setError(null);
        mBody.setError(null);

        if(!isValidCategory()){
            isValidCategory = false;
            // getSelectedView can return null, for example before the spinner has laid out a view,
            // hence the null check.
            TextView errorText = (TextView)mCategory.getSelectedView();
            if (errorText != null) {
                errorText.setError("empty");
                errorText.setTextColor(Color.RED);
            }
        }
        if(!isValidSubject()){
            isValidSubject = false;
            mSubject.setError(getResources().getString(R.string.communication_thread_emptySubject));
        }
        if(!isValidMsgText()){
            isValidMessage = false;
            mBody.setError(getResources().getString(R.string.communication_thread_emptyMessage));
        }
        result = isValidCategory && isValidSubject && isValidMessage;

        return result;
    }

    /** Listeners **/
    private TextWatcher mValidWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            toggleSendIcon();
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    private AdapterView.OnItemSelectedListener mCategoryListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            toggleSendIcon();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            toggleSendIcon();
        }
    };

    /** Main functions **/

    public void createNewThread() {
        // While a request (loading categories or sending) is running, send taps are ignored, so
        // one tap cannot start a second send.
        if (isRunning()) {
            return;
        }
        // make sure all fields are valid
        if (validateAll()) {
            // -- validation passed -- //
            // build the main messagethread object
            MessageThread messageThread = new MessageThread();
            MessageThreadCategory messageThreadCategory = (MessageThreadCategory) mCategory.getSelectedItem();
            // show the progress indicator. When network call is finished, hide the progess dialog
            runAndShowProgressIndicator();

            messageThread.setSubject(mSubject.getText().toString());
            // The thread is built fresh from the form fields; the selected category and the mFiles
            // map travel to the service alongside it.
            messageThread.addMessage(new Message(mBody.getText().toString()));

            MessageThreadService.createNewThread(new AbstractResponseListener<Void>(this) {
                @Override
                public void success(Void result) {
                    // The form is cleared before the host is told; the host then finishes the
                    // activity.
                    showSuccessToast();
                    reset();
                    mCallBack.onMessageSent();
                }

                @Override
                public void done() {
                    // Stops the progress indicator that was started before the service call.
                    super.done();
                    stopAndHideProgressIndicator();
                }

                private void showSuccessToast() {
                    DefaultToast.createText(getMobilbankApplication(), R.string.communication_thread_added, Toast.LENGTH_SHORT).show();
                }
            }, messageThread, messageThreadCategory, mFiles);
        }
    }

    public void attachFile() {
        // A new helper is created for each attach, so the capture URI it holds belongs to this
        // request; handleImageCapture reads that URI later.
        mGetOrCaptureUtil = new GetOrCaptureUtil();
        mGetOrCaptureUtil.openMediaSelector(getActivity(), null, true);
    }

    /**
     * When thread categories have been loaded, sets content of the
     * thread category spinner and select the default Category.
     *
     * @param categories
     */
    private void setupCategorySpinner(MessageThreadCategory[] categories) {
        // Copies into an ArrayList because Arrays.asList returns a fixed-size list, which cannot
        // take the extra placeholder entry.
        List<MessageThreadCategory> tempList = new ArrayList(Arrays.asList(categories));
        tempList.add(new HintCategory());
        mAdapter = new HintAdapter(getActivity(), android.R.layout.simple_spinner_item, tempList);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // If no item in the spinner has been selected, set the last (hidden) as the selected one
        if (mCategorySelected < 0)
            mCategorySelected = mAdapter.getCount();
        mCategory.setAdapter(mAdapter);
        // The selection is posted so it is applied after the spinner has taken the new adapter and
        // been laid out; mCategorySelected keeps any restored position.
        mCategory.post(new Runnable() {
            @Override
            public void run() {
                mCategory.setSelection(mCategorySelected);
            }
        });
    }

    private void loadCategories() {
        // Shares the isRunning guard with createNewThread, so the category load and a send are
        // never in flight together.
        if (isRunning()) {
            return;
        }
        // show the progress indicator. When network call is finished, hide the progess dialog
        runAndShowProgressIndicator();
        // Get categories and set up the spinner
        MessageThreadService.getMessageThreadCategories(new AbstractResponseListener<MessageThreadCategoryList>(this) {
            @Override
            public void success(MessageThreadCategoryList result) {
                // Keeps the raw array in mCategories; the spinner gets a copy with the placeholder
                // appended.
                mCategories = result.getCategories();
                setupCategorySpinner(mCategories);
            }

            @Override
            public void done() {
                super.done();
                stopAndHideProgressIndicator();
            }
        });
    }

    public int getSelectedCategoryPosition() {
        return mCategorySelected;
    }

    public void handleImageCapture(Intent intent) {
        // The captured image's URI comes from mGetOrCaptureUtil, not from the result intent, so
        // the helper that started the capture, or one restored from saved state, must be in place.
        mGetOrCaptureUtil.addPictureToGallery(getActivity());
        FileHandler fileHandler = new FileHandler(mGetOrCaptureUtil.getCurrentImageUri());
        FileRef fileRef = fileHandler.getMetaData(getActivity());
        // Keyed by the URI from the metadata, which is the key the remove and rename paths look
        // up.
        mFiles.put(fileRef.getFileUri(), fileHandler);
        addAttachmentView(fileRef);
        mCallBack.onFileAttached(fileRef);
    }

    public void handleFile(Intent intent) {
        Uri selectedContent = intent.getData();
        // A picker result without data cannot be attached, so the user gets a read-error toast
        // instead.
        if (selectedContent == null) {
            DefaultToast.showLongToast(R.string.communication_error_content_read);
            return;
        }
        // Picking the same URI twice is rejected; otherwise put would replace the existing handler
        // and add a second row for it.
        if(mFiles.containsKey(selectedContent)) {
            DefaultToast.showShortToast(R.string.communication_error_attachment_duplicate);
            return;
        }
        FileHandler fileHandler = new FileHandler(selectedContent);
        FileRef fileRef = fileHandler.getMetaData(getActivity());
        // attachments are limited to 10 MB
        if (fileRef.getFileSize() > 10485760) {
            // 10485760 bytes is 10 × 1024 × 1024, the 10 passed into the message: a file of
            // 10485761 bytes is rejected, one of exactly 10485760 is accepted.
            String errorTxt = getResources().getString(R.string.communication_error_attachment_size, 10);
            DefaultToast.showShortToast(errorTxt);
            return;
        }
        mFiles.put(selectedContent, fileHandler);
        addAttachmentView(fileRef);
        mCallBack.onFileAttached(fileRef);
    }

    private void addAttachmentView(FileRef attachment) {
        View.OnClickListener removeFileListener = new View.OnClickListener() {
            @Override
            public void onClick(View removeView) {
                // The tag on the clicked control is used as the mFiles key, so it must hold the
                // file's URI.
                Object uri = removeView.getTag();
                mFiles.remove(uri);
                // The remove control's parent is the whole attachment row, which is taken out of
                // the list.
                mAttachments.removeView((View) removeView.getParent());
            }
        };
        View.OnClickListener editFileListener = new View.OnClickListener() {
            @Override
            public void onClick(View editView) {
                Object uri = editView.getTag();
                FileHandler handler = mFiles.get(uri);
                // Reopening the rename dialog goes through the same callback as a newly attached
                // file.
                mCallBack.onFileAttached(handler.getFileRef());
            }
        };
        AttachmentViewHelper.addAttachmentView(getActivity(), mAttachments, attachment, editFileListener, removeFileListener);
    }

    public void updateFileName(Uri fileUri, String fileName) {
        FileHandler handler = mFiles.get(fileUri);
        // The new name is stored on the handler's FileRef, and the rows are rebuilt so the list
        // shows it.
        handler.getFileRef().setFileName(fileName);
        updateAttachmentsView();
    }

    private void updateAttachmentsView() {
        // Rows follow HashMap iteration order, so after a rebuild they can appear in a different
        // order than they were attached.
        mAttachments.removeAllViews();
        for (FileHandler handler: mFiles.values()) {
            addAttachmentView(handler.getFileRef());
        }
    }

    /**
     * Internal class for the spinner
     */
    public class HintAdapter extends ArrayAdapter<MessageThreadCategory> {

        public HintAdapter(Context context, List<MessageThreadCategory> objects) {
            super(context, 0, 0, objects);
        }

        public HintAdapter(Context context, int layout, List<MessageThreadCategory> objects) {
            super(context, layout, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // True only for the hidden placeholder at index getCount(), which is shown when it is
            // the current selection; its text goes in as a hint, leaving the value empty.
            if (position == getCount()) {
                ((TextView)view.findViewById(android.R.id.text1)).setText("");
                ((TextView)view.findViewById(android.R.id.text1)).setHint(getItem(getCount()).toString());
            }
            return view;
        }

        @Override
        public int getCount() {
            int count = super.getCount();
            // Hides the last element, the placeholder, from the drop-down; an empty list stays at
            // 0.
            return count>0 ? count-1 : count;
        }
    }
    /**
     * The placeholder entry appended last to the spinner list; its toString supplies the hint text
     * that HintAdapter shows for the hidden position.
     */
    class HintCategory extends MessageThreadCategory {
        private static final long serialVersionUID = 1L;
        @Override
        public String toString() {
            return NewMessageThreadFragment.this.getResources().getString(R.string.communication_thread_category_placeholder);
        }
    }

    /**
     * Implemented by the host activity: onMessageSent after a successful send, and onFileAttached
     * after each attach or edit tap so that the file can be renamed.
     */
    interface CallBack {
        void onMessageSent();
        void onFileAttached(FileRef fileRef);
    }
}
