/*
 * Shows one message thread: a list of messages, a "To:" line of attendee first names, a text box
 * with a send icon, and a strip of files waiting to be sent. Messages come through the
 * TaskProvider, which calls MessageThreadService.getMessages; the result is stored in
 * mMessageThread, and showMessageThread then rebuilds the adapter and the attendee line. Sending
 * posts the text and the files in mFiles, then clears the inputs and reloads. Tapping a file in a
 * message fetches its URL: ".ics" files go to a calendar insert screen, and other files go to
 * DownloadManager, whose completion broadcast opens the file. The hosting activity must implement
 * CallBack.
 */
package dk.daldelia.android.messagethread;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.messagethread.model.CalendarEvent;
import dk.daldelia.android.messagethread.model.FileRef;
import dk.daldelia.android.messagethread.model.FileResource;
import dk.daldelia.android.messagethread.model.Message;
import dk.daldelia.android.messagethread.model.MessageList;
import dk.daldelia.android.messagethread.model.MessageThread;
import dk.daldelia.android.messagethread.service.MessageThreadService;
import dk.daldelia.android.task.AbstractAsync;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Message thread - contains a list of message used when e.g. contacting an employee of the bank.
 */
public class MessageThreadFragment extends TaskManagerFragment<Void, MessageList> {

	/**
	 * Fetched in onActivityCreated; used to enqueue downloads and, when they finish, to look up
	 * their Uri and MIME type.
	 */
	private DownloadManager mDownloadManager;
	/**
	 * Created by attachFile or restored from saved state; handleImageCapture reads the captured
	 * image Uri from it.
	 */
	private GetOrCaptureUtil mGetOrCaptureUtil;

	/**
	 * Key for the thread in both the arguments bundle and the saved state, and also the log tag.
	 */
	private static final String TAG_MESSAGE_THREAD = MessageThreadFragment.class.getName() + ".TAG_MESSAGE_THREAD";
	/**
	 * Number of attendee names shown before the rest are summed up as a count.
	 */
	private static final int MAX_COLLAPSED_ATTENDEES = 3;

	private MessageAdapter mAdapter;
	private MessageThread mMessageThread;

	private EditText mMessage;
	private ViewGroup mAttachments;
	private RelativeLayout mAttendeesGroup;
	private TextView mAttendees;
	private ImageButton mAttendeesToggle;
	private ImageView mSendIcon;
	/**
	 * Mirrors whether the input is empty; togglePagingEnabled reads it, so the watcher updates it
	 * before calling that method.
	 */
	private boolean isEmptyText = true;
	/**
	 * Tells toggleAttendees which form of the attendee line to switch to.
	 */
	private boolean isAttendeesCollapsed = true;

	private FileRef lastDownload;
	/**
	 * Id of the last download handed to a viewer; openDownloadedFile skips a broadcast that has
	 * the same id. It is static, so every instance of the fragment shares it.
	 */
	private static long mDownloadId;
	/**
	 * Files waiting to be sent, keyed by content Uri. The key lets handleFile reject the same file
	 * twice. The map goes with the next message, reset empties it, and while it is non-empty
	 * paging stays off.
	 */
	private Map<Uri, FileHandler> mFiles = new HashMap<Uri, FileHandler>();
	private CallBack mCallBack;

	/**
	 * Callback for the events on the screen, implemented by the hosting activity.
	 */
	interface CallBack {
		/**
		 * Reported when a file is added, and again when the share button of a waiting file is
		 * tapped.
		 */
		void onFileAttached(FileRef ref);

		/**
		 * Called only after the server accepted the message and the screen was reset.
		 */
		void messageAdded(Message message);

		/**
		 * Called after the list and the attendee line have been rebuilt from a fresh load.
		 */
		void messageThreadLoaded(MessageThread message);

		/**
		 * Enables or disables paging in the host.
		 * 
		 * @param enabled
		 */
		void enablePaging(boolean enabled);

		void requestPermission(int requestCode);
	}

	/**
	 * The thread stored here is read back by getInitialMessageThread, both on first creation and
	 * on every load.
	 */
	public static MessageThreadFragment newInstance(MessageThread messageThread) {
		final MessageThreadFragment fragment = new MessageThreadFragment();
		Bundle args = new Bundle();
		args.putSerializable(TAG_MESSAGE_THREAD, messageThread);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement CallBack.
		mCallBack = (CallBack) getActivity();
	}

	/**
	 * Registers the download-complete receiver each time the view is created; onDestroy
	 * unregisters it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// listen for download complete
		getContext().registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		return inflater.inflate(R.layout.messagethread, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must be set before any attachment is tapped, since both downloading and opening use it.
		mDownloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

		getEmptyView().setText("");
		mMessage = (EditText) findViewById(R.id.inputMsg);
		mAttachments = (ViewGroup) findViewById(R.id.attachmentTable);
		mAttendeesGroup = (RelativeLayout) findViewById(R.id.attendees_group);
		mAttendees = (TextView) findViewById(R.id.attendees);
		mAttendeesToggle = (ImageButton) findViewById(R.id.attendees_toggle);
		// After recreation the saved thread, which may already hold loaded messages, is used
		// instead of the one in the arguments.
		if (savedInstanceState != null) {
			this.mMessageThread = (MessageThread) savedInstanceState.getSerializable(TAG_MESSAGE_THREAD);
			// A capture started before the recreation still reports to handleImageCapture.
			if (mGetOrCaptureUtil == null) {
				mGetOrCaptureUtil = new GetOrCaptureUtil();
				// Reads back what onSaveInstanceState wrote through saveState.
				mGetOrCaptureUtil.restoreState(savedInstanceState);
			}
		} else {
			mMessageThread = getInitialMessageThread();
		}
		// Shows whatever messages the thread already holds; setAdapter turns a null list into an
		// empty one.
		setAdapter(mMessageThread.getMessageList());
		setCollapsedAttendees();
		mSendIcon = (ImageView) findViewById(R.id.btnSend);
		// Starts with the light "empty" color; onResume sets it again from the actual text.
		toggleSendIcon(false);
		mSendIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addMessage();
			}
		});

		mAttendeesToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAttendees();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception from unregisterReceiver is swallowed, so teardown goes on.
		try {
			getContext().unregisterReceiver(onComplete);
		} catch (Exception e) {

		}
	}

	/**
	 * Builds the collapsed "To:" line. With no attendee array the whole group is hidden. With
	 * three or fewer names all of them are shown and the toggle is hidden. With more, only the
	 * first three are shown, followed by the count of the rest.
	 */
	private void setCollapsedAttendees() {
		String[] attendees = null;
		int attendeesSize = 0;
		Log.d(TAG_MESSAGE_THREAD, "Called setCollapsedAttendees");
		// If the thread or its message list is null, attendees stays null and the group is hidden
		// below.
		if (mMessageThread != null) {
			if (mMessageThread.getMessageList() != null && mMessageThread.getMessageList().getAttendees().length >= 0) {
				attendees = mMessageThread.getMessageList().getAttendees();
				attendeesSize = attendees.length;
			}
		}
		final StringBuilder s = new StringBuilder();
		if (attendees == null) {
			mAttendeesGroup.setVisibility(View.GONE);
		} else {
			if (attendeesSize <= MAX_COLLAPSED_ATTENDEES) {
				mAttendeesGroup.setVisibility(View.VISIBLE);
				s.append(getString(R.string.communication_thread_attendees_to) + ": ");
				boolean noListDelimiter = true;
				for (final String attendee : attendees) {
					if (noListDelimiter) {
						s.append(getFirstName(attendee));
						noListDelimiter = false;
					} else {
						s.append(", " + getFirstName(attendee));
					}
				}
				mAttendeesToggle.setVisibility(View.GONE);
			} else {
				mAttendeesGroup.setVisibility(View.VISIBLE);
				s.append(getString(R.string.communication_thread_attendees_to) + ": ");
				boolean noListDelimiter = true;
				// Here the array holds more than three names, so indexes 0 to 2 exist. Each pass
				// lowers attendeesSize, which ends as the number of hidden names.
				for (int i = 0; i < MAX_COLLAPSED_ATTENDEES; i++) {
					if (noListDelimiter) {
						s.append(getFirstName(attendees[i]));
						noListDelimiter = false;
					} else {
						s.append(", " + getFirstName(attendees[i]));
					}
					attendeesSize--;
				}
				// Picks the singular or plural string: 4 attendees leave 1 and use "other", 6
				// leave 3 and use "others".
				if (attendeesSize == 1) {
					s.append(" " + String.format(
							getString(R.string.communication_thread_attendees_other),
							attendeesSize));
				} else {
					s.append(" " + String.format(
							getString(R.string.communication_thread_attendees_others),
							attendeesSize));
				}
			}
		}
		mAttendees.setText(s);
		// Whichever branch ran, the state and the icon now show the collapsed form, so the next
		// toggle expands.
		isAttendeesCollapsed = true;

		mAttendeesToggle.setImageDrawable(getMobilbankApplication().getResources().
				getDrawable(R.drawable.ic_navigation_expand));
	}

	/**
	 * Lists every first name without a limit. Assumes mMessageThread and its message list are
	 * non-null.
	 */
	private void setExpandedAttendees() {
		final StringBuilder s;
		s = new StringBuilder();
		s.append(getString(R.string.communication_thread_attendees_to) + ": ");
		final String[] attendees = mMessageThread.getMessageList().getAttendees();
		boolean noListDelimiter = true;
		for (final String attendee : attendees) {
			if (noListDelimiter) {
				s.append(getFirstName(attendee));
				noListDelimiter = false;
			} else {
				s.append(", " + getFirstName(attendee));
			}
		}
		mAttendees.setText(s);
		isAttendeesCollapsed = false;

		mAttendeesToggle.setImageDrawable(getMobilbankApplication().getResources().
				getDrawable(R.drawable.ic_navigation_collapse));
	}

	private void toggleAttendees() {
		if (isAttendeesCollapsed) {
			setExpandedAttendees();
		} else {
			setCollapsedAttendees();
		}
	}

	public void attachFile() {
		// A new instance replaces any earlier one, so a later capture reads the image Uri of this
		// selection.
		mGetOrCaptureUtil = new GetOrCaptureUtil();
		mGetOrCaptureUtil.openMediaSelector(getActivity(), null, true);
	}

	private void toggleSendIcon(boolean isEmptyText) {
		// Light grey while the field is empty, darker grey once it has text.
		final int color = isEmptyText ? Color.LTGRAY : Color.GRAY;
		mSendIcon.setColorFilter(color);

	}

	@Override
	public void onResume() {
		super.onResume();
		// The watcher is only attached while resumed; onPause removes it. The attachment strip is
		// rebuilt from mFiles.
		mMessage.addTextChangedListener(mMessageTextWatcher);
		toggleSendIcon(TextUtils.isEmpty(mMessage.getText().toString()));
		updateAttachmentsView();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMessage.removeTextChangedListener(mMessageTextWatcher);
	}

	private TextWatcher mMessageTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Toggle send icon when text message is empty
			isEmptyText = s.length() == 0;
			// Runs after isEmptyText is updated, because paging depends on it.
			togglePagingEnabled();
			toggleSendIcon(isEmptyText);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private boolean validate() {
		// Only the text is checked, so files alone cannot be sent without a message.
		if (TextUtils.isEmpty(mMessage.getText().toString())) {
			DefaultToast.showShortToast(R.string.communication_thread_emptyMessage);
			return false;
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The thread is stored with any loaded messages; onActivityCreated reads it back under the
		// same key.
		outState.putSerializable(TAG_MESSAGE_THREAD, mMessageThread);
		if (mGetOrCaptureUtil != null) {
			mGetOrCaptureUtil.saveState(outState);
		}
	}

	private void showMessageThread() {
		// A load can finish after the view is gone, so nothing is touched without a view.
		if (getView() != null) {
			if (mMessageThread != null) {
				setAdapter(mMessageThread.getMessageList());
				setCollapsedAttendees();
				mCallBack.messageThreadLoaded(mMessageThread);
			}
		}
	}

	/**
	 * Runs after a successful send. Setting the text to null fires the watcher while resumed.
	 * Paging is recomputed once the files are cleared.
	 */
	private void reset() {
		mMessage.setText(null);
		mMessage.clearFocus();
		mFiles.clear();
		mAttachments.removeAllViews();
		togglePagingEnabled();
	}

	private void setAdapter(final MessageList messageList) {
		MessageList messages = messageList;
		// A null list becomes an empty MessageList, so the adapter counts 0 rows instead of
		// failing.
		if (messageList == null) {
			messages = new MessageList();
			messages.setMessages(new Message[0]);
		}
		setAdapter(mAdapter = new MessageAdapter(messages));
	}

	private void setAdapter(MessageAdapter adapter) {
		// The empty text is refreshed right after the adapter changes, because it reads mAdapter.
		getListView().setAdapter(mAdapter);
		handleEmptyText();
	}

	/**
	 * True only when the thread, its list and at least one message are all present.
	 */
	private boolean messagesLoaded() {
		return mMessageThread != null && mMessageThread.getMessageList() != null
				&& mMessageThread.getMessageList().getMessages().length > 0;
	}

	public MessageThread getInitialMessageThread() {
		// The thread passed to newInstance.
		return (MessageThread) getArguments().getSerializable(TAG_MESSAGE_THREAD);
	}

	private ListView getListView() {
		View rootView = getView();
		// Needs the fragment's view to exist.
		return (ListView) rootView.findViewById(R.id.list_view_messages);
	}

	/**
	 * Shows the empty text when the loaded thread has no messages
	 */
	private void handleEmptyText() {
		final TextView emptyText = getEmptyView();
		// No message in list
		if (mAdapter.isEmpty() && isLoaded()) {
			// empty - show message
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText(R.string.communication_thread_list_empty);
		} else {
			// show data - hide empty view
			emptyText.setVisibility(View.GONE);
			emptyText.setText("");
		}
	}

	private TextView getEmptyView() {
		return (TextView) getView().findViewById(android.R.id.empty);
	}

	/**
	 * Ignores taps while another task runs. The Message is built from the text before reset clears
	 * it, so messageAdded still gets the sent text. The thread, the message and all waiting files
	 * go in one service call.
	 */
	private void addMessage() {
		//Check if already running - the user must not add two
		if (isRunning()) {
			return;
		}
		if (validate()) {
			runAndShowProgressIndicator();
			final Message message = new Message(mMessage.getText().toString());
			MessageThreadService.addMessage(new AbstractResponseListener<Void>(this) {
				@Override
				public void success(Void response) {
					doSuccess();
				}

				@Override
				public void done() {
					// done runs whether the call succeeded or not, so the progress indicator is
					// always hidden.
					super.done();
					stopAndHideProgressIndicator();
				}

				private void doSuccess() {
					// Clears the inputs before reloading, so the new message list loads while the
					// input is empty.
					reset();
					reload();
					mCallBack.messageAdded(message);
					showSuccessToast();
				}

				private void showSuccessToast() {
					DefaultToast.createText(getMobilbankApplication(), R.string.communication_thread_added, Toast.LENGTH_SHORT)
							.show();
				}
			}, mMessageThread, message, mFiles);
		}
	}

	@Override
	protected TaskProvider<Void, MessageList> getTaskProvider() {
		return new TaskProvider<Void, MessageList>() {
			@Override
			public AbstractAsync.AsyncTaskWrapper<Void, MessageList> loadData(AbstractResponseListener<MessageList> responseListener) {
				return MessageThreadService.getMessages(responseListener, getInitialMessageThread());
			}

			@Override
			public void dataLoaded(MessageList data) {
				mMessageThread.setMessages(data);
				showMessageThread();
			}
		};
	}

	@Override
	protected boolean isLoaded() {
		return messagesLoaded();
	}

	/**
	 * Paging is off whenever files are waiting; otherwise it is on only while the text is empty.
	 * For example, empty text with one file gives false, and "hi" with no files gives false.
	 */
	private void togglePagingEnabled() {
		if (!mFiles.isEmpty()) {
			mCallBack.enablePaging(false);
		} else {
			mCallBack.enablePaging(isEmptyText);
		}
	}

	/**
	 * Both listeners use the tapped view's tag as the key into mFiles. Delete removes the entry
	 * and the row that holds the button; share reports the stored FileRef again.
	 */
	private void addAttachmentView(FileRef fileRef) {
		View.OnClickListener deleteListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFiles.remove(v.getTag());
				mAttachments.removeView((View) v.getParent());
			}
		};

		View.OnClickListener shareListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallBack.onFileAttached(mFiles.get(v.getTag()).getFileRef());
			}
		};

		AttachmentViewHelper.addAttachmentView(getActivity(), mAttachments, fileRef, shareListener, deleteListener);
		togglePagingEnabled();

	}

	private FileResource lastDownloadOnline;

	/**
	 * Skipped while another task runs. For ".ics" files the progress indicator stays on and
	 * handleCalendarFile's done hides it; other files hide it before the download starts. On error
	 * it is hidden here.
	 */
	private void getDocumentURL(final FileRef fileRef) {
		//Check if already running
		if (isRunning()) {
			return;
		}
		runAndShowProgressIndicator();
		MessageThreadService.getAttachmentURL(new AbstractResponseListener<FileResource>(this) {
			@Override
			public void success(FileResource output) {
				String url = output.getUrl();
				String fileName = fileRef.getFileName();
				// The match is case-sensitive, so ".ICS" goes to the normal download.
				if (fileName.endsWith(".ics")) {
					handleCalendarFile(url);
				} else {
					stopAndHideProgressIndicator();
					downloadFile(fileRef, output);
				}
			}

			@Override
			public void error(NetworkError errorResponse, FileResource input) {
				super.error(errorResponse, input);
				stopAndHideProgressIndicator();
			}
		}, fileRef);
	}

	public void downloadFile(final FileRef lastDownload, FileResource lastDownloadFile) {
		// Keeps the resource of the latest download before queuing it.
		this.lastDownloadOnline = lastDownloadFile;
		performDownloadFile(lastDownload, lastDownloadFile);
	}

	/**
	 * 
	 * @see dk.daldelia.android.messagethread.MessageThreadFragment.onComplete
	 */
	private void performDownloadFile(FileRef lastDownload, FileResource lastDownloadFile) {
		this.lastDownload = lastDownload;
		String url = lastDownloadFile.getUrl();

		// The finished download is reported to onComplete by the DOWNLOAD_COMPLETE broadcast, not
		// by a return value.
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDescription("...");
		request.setTitle(lastDownload.getFileName());

		// The media scan and the "notify when done" notice are only set from API level 11 up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}

		// Saved under the file's own name in the app's external Downloads folder, and allowed over
		// both mobile and Wi-Fi.
		request.setDestinationInExternalFilesDir(getContext(),
				Environment.DIRECTORY_DOWNLOADS, lastDownload.getFileName());
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
				DownloadManager.Request.NETWORK_WIFI);
		request.setMimeType(lastDownload.getContentType());
		mDownloadManager.enqueue(request);
		mDownloadId = 0;
	}

	BroadcastReceiver onComplete = new BroadcastReceiver() {
		// Hands each download-complete broadcast to openDownloadedFile.
		public void onReceive(Context ctxt, Intent intent) {
			Log.d(TAG_MESSAGE_THREAD, "DownloadManager - onreceive : " + intent.getAction());
			openDownloadedFile(intent);
		}
	};

	/**
	 * @see onComplete
	 */
	private void openDownloadedFile(Intent intent) {
		// getUriForDownloadedFile gives null for a download that did not succeed, and that shows a
		// read error. A download with the same id as the last one opened is skipped. A viewer is
		// only started if some activity can handle the MIME type, and only then is the id
		// remembered.
		final long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
		Log.d(TAG_MESSAGE_THREAD, "Download id: " + downloadId);
		final Uri uri = mDownloadManager.getUriForDownloadedFile(downloadId);
		if (uri == null) {
			DefaultToast.showLongToast(R.string.communication_error_content_read);
		} else {
			final String mimeType = mDownloadManager.getMimeTypeForDownloadedFile(downloadId);
			if (mDownloadId == downloadId) {
				Log.d(TAG_MESSAGE_THREAD, "Already opened this document... aborting");
				return;
			}

			Log.d(TAG_MESSAGE_THREAD, "Download mimeType: " + mimeType);
			final Intent view = new Intent(Intent.ACTION_VIEW);
			view.setDataAndType(uri, mimeType);
			// Lets the viewer read the content Uri without its own storage permission.
			view.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			if (view.resolveActivity(getActivity().getPackageManager()) != null) {
				Log.d(TAG_MESSAGE_THREAD, "Starting intent to view downloaded file: " + uri);
				mDownloadId = downloadId;
				startActivity(view);
			} else {
				Log.d(TAG_MESSAGE_THREAD, "Phone cannot handle mimeType: " + mimeType);
				DefaultToast.showLongToast(R.string.communication_error_content_open);
			}
		}
	}

	public void handleImageCapture(final Intent data) {
		// Adds the captured image to the gallery before it is attached.
		mGetOrCaptureUtil.addPictureToGallery(getActivity());
		// Requires attachFile to have run first, since mGetOrCaptureUtil is created there (after a
		// recreation, from the saved state) and supplies the captured image Uri.
		final FileHandler mFileHandler = new FileHandler(mGetOrCaptureUtil.getCurrentImageUri());
		final FileRef metaData = mFileHandler.getMetaData(getActivity());
		// Keyed by the Uri from the metadata, which is the key the attachment views and
		// updateFileName use.
		mFiles.put(metaData.getFileUri(), mFileHandler);
		addAttachmentView(metaData);
		mCallBack.onFileAttached(metaData);
	}

	/**
	 * Rejects a missing Uri, a file already attached, and files over 10 * 1024 * 1024 = 10,485,760
	 * bytes; the size error is filled in with 10. A file that passes is stored, shown and
	 * reported.
	 */
	public void handleFile(final Intent data) {
		Uri uri = data.getData();

		if (uri == null) {
			DefaultToast.showShortToast(getResources().getString(R.string.communication_error_content_read));
			return;
		}

		if (mFiles.containsKey(uri)) {
			DefaultToast.showShortToast("The selected file is already attached");
			return;
		}
		final FileHandler mFileHandler = new FileHandler(uri);
		final FileRef metaData = mFileHandler.getMetaData(getActivity());
		if (metaData.getFileSize() > 10 * 1024 * 1024) {
			DefaultToast.showShortToast(
					getResources().getString(R.string.communication_error_attachment_size, 10));
			return;
		}
		mFiles.put(metaData.getFileUri(), mFileHandler);
		addAttachmentView(metaData);
		mCallBack.onFileAttached(metaData);
	}

	/**
	 * Turns on progress only if getDocumentURL has not already done so. Fetches the event behind
	 * the URL and opens an insert screen for a busy calendar event.
	 */
	private void handleCalendarFile(String mUrl) {
		//Check if already running - the user must not add two
		if (!isRunning()) {
			runAndShowProgressIndicator();
		}
		MessageThreadService.getCalendarEvent(new AbstractResponseListener<CalendarEvent>(this) {

			@Override
			public void success(CalendarEvent response) {
				Intent intent = new Intent(Intent.ACTION_INSERT)
						.setData(CalendarContract.Events.CONTENT_URI)
						.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

				// Begin, end, title and description are only added when the event has them, so
				// missing fields stay empty for the user to fill in.
				if (response.getStart() != null) {
					intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, response.getStart().getTimeInMillis());
				}
				if (response.getEnd() != null) {
					intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, response.getEnd().getTimeInMillis());
				}
				if (response.getTitle() != null) {
					intent.putExtra(CalendarContract.Events.TITLE, response.getTitle());
				}
				if (response.getSummary() != null) {
					intent.putExtra(CalendarContract.Events.DESCRIPTION, response.getSummary());
				}
				startActivity(intent);
			}

			@Override
			public void done() {
				super.done();
				stopAndHideProgressIndicator();
			}
		}, mUrl);
	}

	public void updateFileName(Uri old, String newName) {
		// Renames the waiting file's FileRef in place, so old must be a key in mFiles. The strip
		// is then rebuilt to show the new name.
		mFiles.get(old).getFileRef().setFileName(newName);
		updateAttachmentsView();
	}

	private void updateAttachmentsView() {
		// Rows come back in HashMap order, not the order they were added. Each row also recomputes
		// paging.
		mAttachments.removeAllViews();
		for (final FileHandler fh : mFiles.values()) {
			addAttachmentView(fh.getFileRef());
		}
	}

	private String getFirstName(String name) {
		// Returns the text up to the first space, so "Ann Lee" gives "Ann". A name that is empty
		// or only spaces throws NoSuchElementException.
		return new StringTokenizer(name, " ").nextToken();
	}

	/**
	 * Lists the thread's messages with separate row layouts for the customer's messages and
	 * everyone else's.
	 */
	class MessageAdapter extends BaseAdapter {

		private MessageList messages;

		public MessageAdapter(MessageList messages) {
			this.messages = messages;
		}

		public MessageList getMessagesList() {
			return messages;
		}

		public void setMessages(MessageList messages) {
			this.messages = messages;
		}

		@Override
		public int getCount() {
			return messages.getMessages().length;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types, 0 for customer messages and 1 for the rest, so a recycled row is
			// only reused for a message from the same kind of sender.
			return 2;
		}

		@Override
		public Message getItem(int position) {
			return messages.getMessages()[position];
		}

		@Override
		public boolean isEmpty() {
			return getCount() < 1;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).isCustomer() ? 0 : 1;
		}

		/**
		 * A new row is inflated only when none is recycled. The attachment list is cleared and
		 * filled again every time, because a recycled row still holds the files of its earlier
		 * message.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			final Message item = getItem(position);

			if (convertView == null) {
				// Inflate the layout according to the sender
				if (item.isCustomer()) {
					convertView = getLayoutInflater(getArguments()).inflate(R.layout.messagethread_msg_item_me, parent, false);
				} else {
					convertView = getLayoutInflater(getArguments()).inflate(R.layout.messagethread_msg_item_them, parent, false);
				}
			}

			ViewHolder.getTextView(convertView, R.id.from).setText(item.getUsername());
			ViewHolder.getTextView(convertView, R.id.message).setText(item.getMessage());

			Date date = item.getDate().toDate();
			// Date and time are formatted separately by the configuration and then joined through
			// app_datetime_string.
			String d = getString(R.string.app_datetime_string,
					MobilebankConfiguration.getInstance().formatDate(date),
					MobilebankConfiguration.getInstance().formatTime(date));

			ViewHolder.getTextView(convertView, R.id.date).setText(d);

			if (item.getAttachments() != null && item.getAttachments().length > 0) {

				LinearLayout attachmentView = (LinearLayout) ViewHolder.get(convertView, R.id.attachments);
				attachmentView.removeAllViews();
				for (FileRef fileRef : item.getAttachments()) {
					ViewGroup attachmentInfo = AttachmentViewHelper.createShowAttachmentViewGroup(getActivity(), attachmentView);

					final TextView vHeaderText = (TextView) attachmentInfo.findViewById(R.id.fileName);
					// The handler reads the FileRef from the view's tag, which is set just below,
					// rather than from the loop variable.
					vHeaderText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getDocumentURL((FileRef) v.getTag());
						}
					});
					vHeaderText.setText(fileRef.getFileName());
					attachmentInfo.setTag(fileRef);
					vHeaderText.setTag(fileRef);

					((AppCompatImageView) attachmentInfo.findViewById(R.id.icon_documentType))
							.setImageDrawable(FileTypeIcon.getDrawable(fileRef.getFileName()));
					attachmentView.addView(attachmentInfo);
				}
				ImageView iconAttachment = (ImageView) ViewHolder.get(convertView, R.id.iconAttachment);
				// The attachment icon is only shown or hidden when the layout has one.
				if (iconAttachment != null) {
					iconAttachment.setVisibility(View.VISIBLE);
				}
			} else {
				((LinearLayout) ViewHolder.get(convertView, R.id.attachments)).removeAllViews();
				ImageView iconAttachment = (ImageView) ViewHolder.get(convertView, R.id.iconAttachment);
				if (iconAttachment != null) {
					iconAttachment.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

	}

	/**
	 * Picks an icon from the text after the last dot, dot included. The match is case-sensitive,
	 * so "scan.JPG" gets the document icon. A name with no dot also gets the document icon, and
	 * ".ics" gets the meeting icon.
	 */
	private static class FileTypeIcon {
		public static Drawable getDrawable(String fileName) {
			final Resources res = MobilebankApplication.getMobilbankApplication().getResources();
			final int dot = fileName.lastIndexOf(".");
			final String extension = dot >= 0 ? fileName.substring(dot) : "";
			switch (extension) {
				case ".png":
				case ".jpg":
				case ".jpeg":
				case ".gif":
				case ".tiff":
				case ".bmp":
					return res.getDrawable(R.drawable.icon_picture);
				case ".ics":
					return res.getDrawable(R.drawable.icon_plus_meeting);
				default:
					return res.getDrawable(R.drawable.icon_document);
			}
		}
	}
}
