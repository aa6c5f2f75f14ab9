/*
 * Embeds a web page in a widget, taking its url, title and optional timeout from the widget
 * arguments. The page loads only after a cached shared session has been fetched and, if a key is
 * present, written as a cookie for that url. A WebViewClient uses StateInitialLoad to track only
 * the first page load, which drives running()/done(), a timer that hides the widget on timeout,
 * and the header title. Main-frame, HTTP and SSL errors set hasError and may hide the widget.
 * Without errors, navigations leave the WebView for the dialer, a mail app or WebViewActivity.
 * Page file-chooser requests go through openFileChooser and are completed in onActivityResult
 * through the stored callback.
 */
package dk.daldelia.mobilebank.widget;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractSilentResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.WebViewActivity;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.SharedSession;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.util.AndroidObjectFactory;
import dk.daldelia.android.util.ConnectionChecker;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.mobilebank.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * See AbstractWidget for documentation for methods you can use.
 *
 */

public class CustomWebWidget extends AbstractWidget {
    private static final String TAG = CustomWebWidget.class.getSimpleName() + "_TAG";
    private static final int FILECHOOSER_RESULTCODE = 1;
    private static final String CAPTUREDIMAGE_FOLDER = "CapturedImages";
    private static final String CUSTOM_URL_KEY = "url";
    private static final String CUSTOM_TITLE_KEY = "title";
    private static final String CUSTOM_TIMEOUT_KEY = "timeout";

    /**
     * States of the first load only, moving forward NOT_STARTED, IN_PROGRESS, DONE, so later
     * navigations and onRefresh reloads neither restart the timer nor call running()/done() again.
     */
    enum StateInitialLoad {INITIAL_LOAD_NOT_STARTED, INITIAL_LOAD_IN_PROGRESS, INITIAL_LOAD_DONE};

    private StateInitialLoad mStateInitialLoad;
    /**
     * File location passed to the camera intent, used as the upload result when the chooser
     * returns OK without any data.
     */
    private Uri mCapturedImageURI = null;
    private String url;
    /**
     * Exists only while a first load with a positive timeout is pending; cancelTimer drops it when
     * that load finishes.
     */
    private Timer timer;
    /**
     * Created in the first onPageStarted; the timer task and WidgetConfig post their view changes
     * through it so they run on the thread that created it.
     */
    private Handler handler;
    private String title;
    private WebView webView;
    /**
     * Delay in milliseconds for Timer.schedule; stays 0 when the argument is absent, which skips
     * the timer.
     */
    private int timeout;
    /**
     * Set by a main-frame load error, an HTTP error on the configured url or an SSL error, and
     * cleared only by onRefresh; while set, shouldOverrideUrlLoading lets the WebView load links
     * itself.
     */
    private boolean hasError;
    /**
     * Pending page callback, completed exactly once by openFileChooser's failure path or
     * handleUploadMessages and then nulled so a later activity result is ignored.
     */
    private ValueCallback<Uri[]> mUploadMessages;

    public CustomWebWidget(String serviceId, boolean isSecure, Map<String, Object> arguments) {
        super(serviceId, isSecure, arguments);
        mStateInitialLoad = StateInitialLoad.INITIAL_LOAD_NOT_STARTED;
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.webview, container, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);
        title = (String)getArgument(CUSTOM_TITLE_KEY);
        url = (String)getArgument(CUSTOM_URL_KEY);

        // The cast unboxes an Integer, and the null check keeps an absent key from throwing during
        // unboxing.
        if(getArgument(CUSTOM_TIMEOUT_KEY) !=  null) {
            timeout = (int)getArgument(CUSTOM_TIMEOUT_KEY);
        }
        webView = (WebView)findViewById(R.id.fragmentWebView);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes WidgetConfig to page scripts under the name WidgetConfig, so the page can set
        // the WebView height.
        webView.addJavascriptInterface( new WidgetConfig(), "WidgetConfig" );
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // With multiple windows enabled, window.open and target links reach onCreateWindow instead
        // of replacing the current page.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(createWebChromeClient());
        webView.setWebViewClient(createWebClient());

        // Nothing is loaded here: setCookieAndLoadUrl loads the url once the cached session
        // arrives, so the cookie is in place before the first request.
        getSharedSession();
        setVisibility();
    }

    private WebViewClient createWebClient() {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Only the first page start arms the timer; with timeout 5000, if onPageFinished
                // has not cancelled it within 5 s, the widget is hidden.
                if (mStateInitialLoad  == StateInitialLoad.INITIAL_LOAD_NOT_STARTED ) {
                    mStateInitialLoad = StateInitialLoad.INITIAL_LOAD_IN_PROGRESS;
                    handler = new Handler();
                    if(timeout > 0) {
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // TimerTask runs on the Timer's own thread, so the visibility
                                // change is posted back through the handler.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getRootView().setVisibility(View.GONE);
                                    }
                                });
                            }
                        }, timeout);
                    }
                    running();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                // Only the finish of the first load counts; cancelling here keeps a page that
                // loaded in time visible, and the header takes the document's title.
                if (mStateInitialLoad  == StateInitialLoad.INITIAL_LOAD_IN_PROGRESS ) {
                    mStateInitialLoad = StateInitialLoad.INITIAL_LOAD_DONE;
                    cancelTimer();
                    setTitle(view.getTitle());
                    done();
                }
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e(TAG, request.getUrl() + " : " + error.toString());
                // Failures of images, scripts and other subresources are only logged; only a
                // main-frame failure hides the widget.
                if (request.isForMainFrame()) {
                    hasError = true;
                    getRootView().setVisibility(View.GONE);
                }
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only an HTTP status of 400 or above on the configured url itself, compared
                // case-insensitively with or without a trailing slash, hides the widget; for a url
                // ending in /start, /start/ counts but /start/logo.png does not.
                if (response.getStatusCode() >= 400
                        && (request.getUrl().toString().toLowerCase().equals(url.toLowerCase() + "/")
                        || request.getUrl().toString().toLowerCase().equals(url.toLowerCase()))) {
                    Log.e(TAG, request.getUrl() + " : " + response.getStatusCode() + ": " + response.getReasonPhrase());
                    hasError = true;
                    getRootView().setVisibility(View.GONE);
                }
                // Any HTTP error received while offline also hides the widget, whatever its url.
                if (!isConnected()) {
                    getRootView().setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e(TAG, "ReceivedSSLError - view: " + view.getUrl() + ", error: " + error.toString());
                hasError = true;
                // cancel() stops the load of the page that failed the certificate check.
                handler.cancel();
                if (!isConnected()) {
                    getRootView().setVisibility(View.GONE);
                }
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Before any error and while online, every navigation the WebView asks about is
                // handed off and true keeps it out of the WebView; otherwise false lets the
                // WebView load it in place.
                if(!hasError && isConnected()) {
                    if (url.startsWith("tel:")) {
                        openDialer(url);
                    } else if (url.startsWith("mailto:")) {
                        openMail(url);
                    } else {
                        // Any other scheme is opened in WebViewActivity with its external-browser
                        // configuration.
                        Intent intent = WebViewActivity.getLauncherIntent(getContext(), WebViewActivity.WebViewConfiguration.getExternalBrowserConfiguration(url, null));
                        startActivity(intent);
                    }
                    return true;
                }
                return false;
            }
        };
    }

    private WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The target is read from the last hit test on the view, not from resultMsg; phone
                // and email extras come without a scheme, so it is added again. Other hit types do
                // nothing, and returning false means no new window is created.
                final WebView.HitTestResult result = view.getHitTestResult();
                final Context context = view.getContext();
                final String href = result.getExtra();
                switch (result.getType()) {
                    case WebView.HitTestResult.PHONE_TYPE: //Call
                        openDialer("tel:" + href);
                        break;
                    case WebView.HitTestResult.EMAIL_TYPE: //Email
                        openMail("mailto:" + href);
                        break;
                    case WebView.HitTestResult.SRC_ANCHOR_TYPE: //Link
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href)));
                        break;
                }
                return false;
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true commits to calling the callback later, from openFileChooser's
                // failure path or from handleUploadMessages.
                mUploadMessages = filePathCallback;
                CustomWebWidget.this.openFileChooser();
                return true;
            }
        };
    }

    @Override
    protected CharSequence getTitle() {
        // Reads the argument again rather than the title field, so the header shows it until the
        // first load finishes.
        return (CharSequence)getArgument(CUSTOM_TITLE_KEY);
    }

    @Override
    public void onRefresh() {
        // Clearing the error lets link hand-off resume; the reload does not set the cookie again
        // or restart initial-load tracking.
        hasError = false;
        webView.loadUrl(url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results go only to a chooser that is still waiting; other request codes are left to the
        // superclass.
        if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessages != null) {
            handleUploadMessages(resultCode, intent);
        }
    }

    private void getSharedSession() {
        CoreService.getCachedSharedSession(new AbstractSilentResponseListener<SharedSession>(){
            @Override
            public void success(SharedSession sharedSession) {
                // With no session or key, the url still loads, just without the cookie.
                setCookieAndLoadUrl(sharedSession != null ? sharedSession.getSharedSessionKey() : null);
            }
            @Override
            public void done() {
                super.done();
            }
        });
    }

    private void setCookieAndLoadUrl(String sharedSessionKey) {
        if(!TextUtils.isEmpty(sharedSessionKey)) {
            setSharedSessionCookie(sharedSessionKey);
        }
        webView.loadUrl(url);
        // The WebView's layout params must be MarginLayoutParams or this cast throws; the 50 px
        // bottom margin is applied only after loading starts.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)webView.getLayoutParams();
        mlp.bottomMargin = 50;
        mlp.topMargin = 0;
        webView.setLayoutParams(mlp);
    }

    private void setSharedSessionCookie(String sharedSessionKey) {
        if(sharedSessionKey != null) {
            // CookieManager reads the string like a Set-Cookie value, so the key must carry its
            // own name=value pair; the path makes it apply to every path on the url's host.
            String cookieKey = sharedSessionKey + ";path=/";
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(url, cookieKey);
        }
    }

    /**
     * Writes into the header's widgetTitle view, replacing the argument title with the page's
     * title.
     */
    private void setTitle(String title) {
        ((TextView) this.getWidgetHeader().findViewById(R.id.widgetTitle)).setText(title);
    }

    private void cancelTimer() {
        // Nulling the field makes later calls no-ops.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Methods called from page scripts run off the main thread, so the layout change is posted
     * through handler.
     */
    private class WidgetConfig {
        @JavascriptInterface
        public void setWidgetHeight(final String height){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)webView.getLayoutParams();
                    // The height is parsed as whole pixels; a non-numeric string throws
                    // NumberFormatException inside the posted runnable.
                    mlp.height = Integer.parseInt(height);
                    webView.setLayoutParams(mlp);
                }
            });
        }
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    public boolean isWidgetAvailable(final WidgetServiceConfigurationModel widgetServiceConfiguration) {
        return true;
    }

    /**
     * A resource id of 0 and a null listener give this widget no footer menu.
     */
    @Override
    protected int getWidgetFooterMenuResourceId() {
        return 0;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return null;
    }

    @Override
    public boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        return null;
    }

    private void openMail(String url) {
        // MailTo splits the mailto string into recipient, subject, body and cc, and the
        // message/rfc822 type limits the send chooser to mail apps.
        MailTo mt = MailTo.parse(url);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
        i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
        i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
        if (mt.getCc() != null) {
            i.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
        }
        startActivity(i);
    }

    private void openDialer(String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in and places no call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber)));
    }

    private void openFileChooser() {
        try {
            // The photo target is Pictures/CapturedImages/IMG_<millis>.jpg in public storage, and
            // the folder is created on first use.
            File imageStorageDirectory = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES),
                    CAPTUREDIMAGE_FOLDER);

            if (!imageStorageDirectory.exists()) {
                imageStorageDirectory.mkdirs();
            }

            File file = new File(imageStorageDirectory + File.separator + "IMG_"
                    + String.valueOf(System.currentTimeMillis())
                    + ".jpg");

            mCapturedImageURI = Uri.fromFile(file);
            final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            // The chooser offers GET_CONTENT for any type, with the camera capture added as an
            // extra first option.
            Intent chooserIntent = Intent.createChooser(i, getResources().getString(R.string.app_filechooser_title));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
            startActivityForResult(FILECHOOSER_RESULTCODE, chooserIntent);
        } catch (Exception e) {
            DefaultToast.showShortToast(getResources().getString(R.string.app_filechooser_open_error));
            mUploadMessages.onReceiveValue(null);
            mUploadMessages = null;
        }
    }

    private void handleUploadMessages(int resultCode, Intent intent) {
        // A cancelled chooser leaves this null, which tells the WebView nothing was picked.
        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK) {
            try {
                if(intent != null) {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    // Clip data holds a multiple selection, but a non-null data string afterwards
                    // replaces it with that single uri.
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            results[i] = clipData.getItemAt(i).getUri();
                        }
                    }

                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
                // An OK result with no data is taken to be a camera capture written to
                // mCapturedImageURI.
                if (results == null) {
                    results = new Uri[]{mCapturedImageURI};
                }
            }catch (Exception e) {
                // After an exception, results keeps whatever was assigned before it and is still
                // delivered below.
                DefaultToast.showShortToast(getResources().getString(R.string.app_filechooser_import_error));
            }
        }
        // The callback is completed exactly once and then dropped, whatever the result.
        mUploadMessages.onReceiveValue(results);
        mUploadMessages = null;
    }

    private boolean isConnected() {
        return ConnectionChecker.getInstance(getContext(), AndroidObjectFactory.getInstance()).isConnected();
    }

    private void setVisibility() {
        // Run once at creation, so the widget starts hidden when offline.
        if(isConnected()) {
             getRootView().setVisibility(View.VISIBLE);
        } else {
             getRootView().setVisibility(View.GONE);
        }
    }
}
