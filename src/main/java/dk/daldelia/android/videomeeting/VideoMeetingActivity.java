/*
 * Hosts a single VideoMeetingFragment and answers the dialog callbacks it triggers. onCreate adds
 * the fragment under a fixed tag only when the FragmentManager has none, so a recreated activity
 * reuses the restored instance. The fragment asks for confirmation or custom dialogs through the
 * Callback methods. questionOk routes the positive answer by request code: REQUEST_CODE_WEBEX
 * opens an app-store listing, and REQUEST_CODE_WEBEX_USER_INFO tells the fragment to launch the
 * meeting.
 */
package dk.daldelia.android.videomeeting;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.messagethread.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class VideoMeetingActivity extends AbstractTaskActivity implements VideoMeetingFragment.Callback {
	private static final String TAG = VideoMeetingActivity.class.getName() + ".TAG";
	private VideoMeetingFragment mFragment;

	public static Intent getLauncherIntent(Context context) {
		return new Intent(context, VideoMeetingActivity.class);
	}

	@Override
	protected boolean showActionbarUp() {
		return true;
	}

	@Override
	protected boolean isSecure() {
		return true;
	}

	@Override
	protected int getTitleId() {
		return R.string.videomeeting_widget_title;
	}

	@Override
	protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the FragmentManager has already restored the fragment under
		// TAG; adding another would put two copies in the content frame.
		mFragment = (VideoMeetingFragment) fm.findFragmentByTag(TAG);
		if (mFragment == null) {
			mFragment = VideoMeetingFragment.newInstance();
			fm.beginTransaction().add(getMainContentFrameResourceId(), mFragment, TAG).commit();
		}
	}
	
	/**
	 * REQUEST_CODE_WEBEX_USER_INFO is also the code passed to WebexUserInfoDialogFragment below. Any
	 * other code is ignored.
	 */
	@Override
	public void questionOk(int ActivityReqCode) {
		if (ActivityReqCode == VideoMeetingWidget.REQUEST_CODE_WEBEX) {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.cisco.webex.meetings"));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No installed app can open the store page; there is nothing to launch.
			}
		}
		
		else if (ActivityReqCode == VideoMeetingWidget.REQUEST_CODE_WEBEX_USER_INFO) {
			// mFragment is assigned in onCreate, either found or newly added, so it is set by the
			// time a dialog answer arrives.
			mFragment.launchWebexMeeting();
		}
	}
	
	@Override
	public void questionCancelled(int ActivityReqCode) {
		
	}

	@Override
	public void alertOk(int ActivityReqCode) {
		
	}
	
	@Override
	public void confirmVideoMeetingInstall(int titleId, int messageId, int requestCode) {
		// The requestCode returns through questionOk or questionCancelled, which lets one dialog
		// mechanism serve several different questions.
		showConfirmationDialog(titleId, messageId, requestCode);
	}
	
	@Override
	public void showWebexUserInfoDialog() {
		// Confirming this dialog sends REQUEST_CODE_WEBEX_USER_INFO back to questionOk, which then
		// launches the meeting.
		showCustomDialog(WebexUserInfoDialogFragment.newInstance(VideoMeetingWidget.REQUEST_CODE_WEBEX_USER_INFO));
	}
}
