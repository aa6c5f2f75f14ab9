/*
 * Requests an agreement ticket from EInvoiceService.createEinvoiceAgreementSE for the provider id
 * stored in the arguments, then opens the ticket's signup link in an embedded WebView by POSTing
 * the URL-encoded ticket to it. Control runs from onActivityCreated to createAgreement, whose
 * listener records the result; done() then hides the progress indicator, marks the task stopped
 * and calls startWebview only on success. Network errors go to the host activity, which must
 * implement Callback. Inside the page, mailto, tel and sms links are handed to other apps through
 * intents, and every other URL loads in the WebView.
 */
package dk.daldelia.android.paymentagreement.einvoice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.EfakturaSETicket;
import dk.daldelia.android.paymentagreement.service.EInvoiceService;
import dk.daldelia.android.responses.StatusMessageApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CreateEfakturaSEWebviewFragment extends AbstractTaskFragment {

    private static final String TAG = CreateEfakturaSEWebviewFragment.class.getSimpleName();
    /**
     * Prefixing the key with the class name keeps it from colliding with other keys in the same
     * arguments bundle.
     */
    private static final String ARG_PROVIDER_ID = CreateEfakturaSEWebviewFragment.class.getName() + "_PROVIDER_ID";

    private Callback callback;
    private WebView mWebView;

    /**
     * The provider id is kept in the arguments so it survives fragment recreation; createAgreement
     * reads it back from there.
     */
    public static CreateEfakturaSEWebviewFragment newInstance(String providerId) {
        CreateEfakturaSEWebviewFragment fragment = new CreateEfakturaSEWebviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PROVIDER_ID, providerId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host activity must implement this interface. onAttach casts the activity to it, so an
     * activity that does not implement it fails with ClassCastException when the fragment
     * attaches.
     */
    public interface Callback {

        void error(StatusMessageApi e);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.callback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_efaktura_se_webview_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The agreement request starts once the activity exists. The isRunning guard in
        // createAgreement keeps a repeated call from sending a second request.
        createAgreement();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the request started in createAgreement has not finished yet, the progress indicator
        // is shown again when the fragment resumes.
        if (isRunning()) {
            showProgressIndicator();
        }
    }

    void createAgreement() {
        // Returning early while a request is in flight prevents two concurrent agreement requests.
        if (isRunning()) {
            return;
        }
        runAndShowProgressIndicator();
        EInvoiceService.createEinvoiceAgreementSE(new AbstractResponseListener<EfakturaSETicket>(this) {

            // Success and ticket are only recorded here. done() decides what happens next, so the
            // WebView opens after the progress indicator is hidden and the task is marked stopped.
            boolean success = false;
            EfakturaSETicket ticket = null;

            @Override
            public void success(EfakturaSETicket response) {
                success = true;
                ticket = response;
            }

            @Override
            public void error(NetworkError error, EfakturaSETicket response) {
                // On failure no WebView is opened. The error's title and message are wrapped in a
                // StatusMessageApi and passed to the host activity.
                callback.error(new StatusMessageApi(error.getTitle(), error.getMessage()));
            }

            @Override
            public void done() {
                // Order matters here: the indicator is hidden and stopped() clears the running
                // state before the WebView starts. That lets createAgreement run again later, and
                // startWebview runs only if success() was called first.
                super.done();
                hideProgressIndicator();
                stopped();
                if (success) {
                    startWebview(ticket);
                }
            }
        }, getArguments().getString(ARG_PROVIDER_ID));

    }

    private void startWebview(EfakturaSETicket ticket) {
        // The WebView comes from the layout inflated in onCreateView. Its settings enable
        // JavaScript, DOM and database storage, an app cache in the activity's cache directory,
        // wide viewport and multiple windows.
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCachePath(getActivity().getCacheDir().getPath());
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setAllowContentAccess(true);

        // Both shouldOverrideUrlLoading overloads, the String one and the WebResourceRequest one,
        // route to overrideUrlLoading, so links are handled the same way whichever overload the
        // WebView calls.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                android.util.Log.d("WebViewSE", "shouldOverrideUrlLoading(String): " + url);
                return overrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                android.util.Log.d("WebViewSE", "shouldOverrideUrlLoading(WebRequest): " + request.getUrl().toString());
                return overrideUrlLoading(request.getUrl().toString());
            }

            // Returns true only when an external activity was started, which stops the WebView
            // from loading the URL. It returns false for ordinary URLs and when no app can handle
            // the intent, and the WebView then loads the URL itself.
            private boolean overrideUrlLoading(String url) {
                Intent intent = null;

                if (MailTo.isMailTo(url)) {
                    MailTo mailTo = MailTo.parse(url);

                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, mailTo.getBody());
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailTo.getSubject());
                    if (mailTo.getCc() != null) {
                        intent.putExtra(android.content.Intent.EXTRA_CC, new String[]{mailTo.getCc()});
                    }
                    intent.setType("message/rfc822");
                } else if (url.startsWith("tel")) {
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                } else if (url.startsWith("sms")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }

                if (intent != null) {
                    try {
                        android.util.Log.d("WebViewSE", "Starting intent action: " + intent.getAction());
                        startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        Log.d(TAG, "activity not found for url [" + url + "]");
                    }
                }
                return false;
            }
        });

        // CookieManager is process-wide, so this turns on cookie acceptance for every WebView in
        // the app, not just this one.
        CookieManager.getInstance().setAcceptCookie(true);

        String postData = null;
        try {
            // The body is an application/x-www-form-urlencoded pair. For example, the ticket "a
            // b+c" becomes "ticket=a+b%2Bc".
            postData = "ticket=" + URLEncoder.encode(ticket.getTicket(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        android.util.Log.d("WebViewSE", "startWebView with url " +  ticket.getSignupLink());
        // postUrl sends an HTTP POST to the signup link with the encoded ticket as the body.
        // URLEncoder output is ASCII only, so the default charset used by getBytes does not change
        // the bytes.
        mWebView.postUrl(ticket.getSignupLink(), postData.getBytes());
    }
}
