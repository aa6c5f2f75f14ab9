/*
 * Shows a single WebViewFragment built from a WebViewConfiguration that travels as a serializable
 * intent extra. The fragment is looked up by tag before one is created, so recreation reuses the
 * instance the fragment manager restored instead of adding a second. The back key first goes to
 * the fragment's own history, and fragment callbacks set the title or hand a PDF to another
 * activity, closing this one when the web view has nothing left to show.
 */
package dk.daldelia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.model.login.ServiceConfiguration;

import java.io.Serializable;

public class WebViewActivity extends AbstractTaskActivity implements
		WebViewFragment.Callback {

	/**
	 * Prefixing the tag and extra key with the class name keeps them apart from keys used by other
	 * components.
	 */
	private static final String TAG_WEBVIEW_FRAGMENT = WebViewActivity.class
			.getName() + "TAG_WEBVIEW_FRAGMENT";

	private static final String DATA_WEBVIEW_CONFIGURATION = WebViewActivity.class
			.getName() + "DATA_WEBVIEW_CONFIGURATION";

	private WebViewFragment webViewFragment;

	public static Intent getLauncherIntent(final Context context,
			final WebViewConfiguration webViewConfiguration) {
		final Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra(DATA_WEBVIEW_CONFIGURATION, webViewConfiguration);
		return intent;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the fragment manager has already re-attached the fragment,
		// so it is found here by tag.
		webViewFragment = (WebViewFragment) fm
				.findFragmentByTag(TAG_WEBVIEW_FRAGMENT);

		if (webViewFragment == null) {
			// getExtras() is dereferenced directly, so the activity must be launched with an
			// intent carrying this extra, as getLauncherIntent builds.
			final WebViewConfiguration webViewConfiguration = (WebViewConfiguration) getIntent()
					.getExtras().getSerializable(DATA_WEBVIEW_CONFIGURATION);
			webViewFragment = WebViewFragment.newInstance(webViewConfiguration);
			fm.beginTransaction()
					.add(getMainContentFrameResourceId(), webViewFragment,
							TAG_WEBVIEW_FRAGMENT).commit();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Short-circuit order matters: goBack runs only for the back key with a fragment present,
		// and when it returns false the key falls through to default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webViewFragment != null)
				&& webViewFragment.goBack()) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected int getTitleId() {
		return 0;
	}

	@Override
	protected boolean showActionbarUp() {
		return true;
	}

	@Override
	protected boolean isServiceAvailable(final ServiceConfiguration configuration) {
		return true;
	}

	@Override
	protected boolean isSecure() {
		return false;
	}

	@Override
	protected boolean reloadWithNavigationDrawer() {
		return true;
	}

	@Override
	public void newTitle(final String title) {
		// Null or empty titles keep the current one.
		if (!TextUtils.isEmpty(title)) {
			setTitle(title);
		}
	}

	@Override
	public void startPdfViewer(final Intent i) {
		// Start the pdf in a activity
		startActivity(i);

		// The client has downloaded the pdf and to viewe it we have start a new
		// activity. There is nothing more to display in the webview, so finish
		// this activity.
		if ((webViewFragment == null) || webViewFragment.isWebviewEmthy()) {
			// Closes this activity once the viewer has taken over and the web view is empty or
			// missing.
			onBackPressed();
		}
	}

	/**
	 * Immutable page settings passed through the launcher intent; the explicit serialVersionUID
	 * lets serialized copies be read back as long as the field layout stays compatible.
	 */
	public static class WebViewConfiguration implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String url;
		private final String name;
		private final String ticket;
		private final boolean eikaSharedSession;
		private final boolean checkMimeType;
		private final boolean jutlanderSharedSession;
		private final boolean synchronizeCookies;

		public WebViewConfiguration(final String url, final String name,
				final String ticket, final boolean eikaSharedSession,
				final boolean checkMimeType,
				final boolean jutlanderSharedSession,
				final boolean synchronizeCookies) {

			this.url = url;
			this.name = name;
			this.ticket = ticket;
			this.eikaSharedSession = eikaSharedSession;
			this.checkMimeType = checkMimeType;
			this.jutlanderSharedSession = jutlanderSharedSession;
			this.synchronizeCookies = synchronizeCookies;
		}

		public static WebViewConfiguration getEikaConfiguration(
				final String url, final String name) {
			// No ticket; only the first shared-session flag is set.
			return new WebViewConfiguration(url, name, null, true, false, false,
					false);
		}

		public static WebViewConfiguration getExternalBrowserConfiguration(
				final String url, final String name) {
			// Same as the preceding factory but with the second shared-session flag also set.
			return new WebViewConfiguration(url, name, null, true, false, true,
					false);
		}

		public static WebViewConfiguration getNormalConfiguration(
				final String url, final String name, final String ticket) {
			// The only factory that carries a ticket and the only one that turns on the MIME-type
			// check.
			return new WebViewConfiguration(url, name, ticket, false, true,
					false, false);
		}

		public static WebViewConfiguration getSynchronizedCookiesConfiguration(
				final String url, final String name) {
			// No ticket; only cookie synchronization is enabled.
			return new WebViewConfiguration(url, name, null, false, false,
					false, true);
		}

		public String getUrl() {
			return url;
		}

		public String getName() {
			return name;
		}

		public String getTicket() {
			return ticket;
		}

		public boolean isEikaSharedSession() {
			return eikaSharedSession;
		}

		public boolean isCheckMimeType() {
			return checkMimeType;
		}

		public boolean isJutlanderSharedSession() {
			return jutlanderSharedSession;
		}

		public boolean isSynchronizeCookies() {
			return synchronizeCookies;
		}
	}
}
