/*
 * Shows the page from the url argument inside a widget and opens a landing page through
 * ACTION_VIEW when the page gets a short tap or the footer's open-app item is chosen. Each open
 * first fetches a shared session from CoreService. It keeps the text after the first "=" of the
 * key, Base64-encodes it and appends it as the ssToken query parameter. running()/done() mark both
 * page loads and that fetch, so the two exclude each other. An HTTP error on the configured url
 * hides the widget.
 */
package dk.daldelia.mobilebank.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.SharedSession;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.mobilebank.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * See AbstractWidget for documentation for methods you can use.
 *
 */

public class LaanOgSparWebWidget extends AbstractWidget {

    private static final String TAG = LaanOgSparWebWidget.class.getSimpleName() + "_TAG";
    /**
     * openBrowser appends "?ssToken=" directly, so this constant must not already carry a query
     * string.
     */
    private static final String APP_LANDINGPAGE_URL = "https://www.bank.example/zapp";
    private static final String CUSTOM_URL_KEY = "url";

    private String mUrl;
    /**
     * Value part of the key from the latest session fetch, or null; success writes it and done
     * reads it.
     */
    private String mSharedSessionKeys;
    private WebView mWebView;
    private boolean mHasError;

    public LaanOgSparWebWidget(String serviceId, boolean isSecure, Map<String, Object> arguments) {
        super(serviceId, isSecure, arguments);
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.webview, container, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);
        mUrl = (String)getArgument(CUSTOM_URL_KEY);
        mWebView = (WebView)findViewById(R.id.fragmentWebView);

        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setSupportZoom(false);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                running();
            }

            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                done();
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only an HTTP status of 400 or above on the configured url, compared
                // case-sensitively with or without a trailing slash, hides the widget; errors on
                // subresources are ignored.
                if (response.getStatusCode() >= 400
                        && (request.getUrl().toString().equals(mUrl + "/")
                        || request.getUrl().toString().equals(mUrl))) {
                    Log.e(TAG, request.getUrl() + " : " + response.getStatusCode() + ": " + response.getReasonPhrase());
                    getRootView().setVisibility(View.GONE);
                    mHasError = true;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e(TAG, "ReceivedSSLError - view: " + view.getUrl() + ", error: " + error.toString());
                // The load is aborted but the widget stays visible and mHasError is left
                // unchanged.
                handler.cancel();
            }
        });

        // Loaded at once with no session cookie, unlike the shared-session steps taken before
        // opening the app.
        mWebView.loadUrl(mUrl);

        // The cast needs MarginLayoutParams; a -1 px top margin and no bottom margin are applied.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mWebView.getLayoutParams();
        mlp.bottomMargin = 0;
        mlp.topMargin = -1;
        mWebView.setLayoutParams(mlp);

        // Always returns false, so the WebView still gets every event for scrolling and links.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            private static final int MAX_CLICK_DURATION = 200;
            private long startClickTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (v.getId()) {
                    case R.id.fragmentWebView:
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                startClickTime = Calendar.getInstance().getTimeInMillis();
                                break;
                            }
                            case MotionEvent.ACTION_UP: {
                                long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                                // Down at t and up at t+150 ms opens the app, while a 250 ms press
                                // does not; movement is not checked, so a swipe released within
                                // 200 ms also counts.
                                if (clickDuration < MAX_CLICK_DURATION) {
                                    fetchSharedSessionKeyAndOpenApp();
                                }
                            }
                        }
                }
                return false;
            }
        });
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.laanogspar_widget_contact_header);
    }

    @Override
    public void onRefresh() {
        mHasError = false;
        mWebView.loadUrl(mUrl);
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.laanOgSpar_widget_action_open_app:
                        fetchSharedSessionKeyAndOpenApp();
                        return true;
                }
                return false;
            }
        };
    }

    private void fetchSharedSessionKeyAndOpenApp() {
        // Page loads also call running(), so taps during a load or a pending fetch are ignored
        // instead of starting another request.
        if(isRunning()) {
            return;
        }
        running();
        CoreService.getSharedSession(new AbstractResponseListener<SharedSession>(this){
            @Override
            public void success(SharedSession sharedSession) {
                if(sharedSession != null && sharedSession.getSharedSessionKey() != null) {
                    String sharedSessionKey = sharedSession.getSharedSessionKey();
                    // For a key "abc=XYZ" this keeps "XYZ"; a key without "=" gives indexOf -1, so
                    // the whole key is kept.
                    mSharedSessionKeys = sharedSessionKey.substring(sharedSessionKey.indexOf("=") + 1);
                } else {
                    mSharedSessionKeys = null;
                }
            }
            @Override
            public void done() {
                super.done();
                LaanOgSparWebWidget.this.done();
                // The browser opens from done, using whatever mSharedSessionKeys holds at that
                // point.
                openBrowser(APP_LANDINGPAGE_URL, mSharedSessionKeys);
            }
        });
    }

    private void openBrowser(String link, String sessionKeys) {
        // A null sessionKeys makes getBytes throw inside getBase64encodedString, which returns an
        // empty string, so ssToken is sent empty.
        final String base64encodedSessionToken = getBase64encodedString(sessionKeys);
        Uri uri = Uri.parse(link);
        // Uri.encode escapes the '+', '/' and '=' characters Base64 can produce, so the token
        // survives as one query value.
        uri = Uri.parse(uri.toString() + "?ssToken=" + Uri.encode(base64encodedSessionToken));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private String getBase64encodedString(String s) {
        String base64encoded = "";
        try {
            // NO_WRAP keeps line breaks out of the token, which would otherwise appear in the
            // query string.
            base64encoded = Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d("getBase64encodedString", e.toString());
        }
        return base64encoded;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    public boolean isWidgetAvailable(final WidgetServiceConfigurationModel widgetServiceConfiguration) {
        return true;
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.laan_og_spar_widget_menu;
    }

    @Override
    public boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        return null;
    }
}
