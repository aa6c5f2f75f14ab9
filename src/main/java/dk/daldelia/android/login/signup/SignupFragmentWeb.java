/*
 * Hosts a WebView that runs the signup web flow and reports its outcome to the host activity
 * through Callback. On a first start it clears cookies and cache, turns on JavaScript and DOM
 * storage, then asks CoreService for the app configuration and loads its signup URL with the app
 * language appended. On recreation it reconfigures the WebView and restores its saved history
 * instead. MyWebViewClient watches each navigation: a URL carrying the autologoff marker is
 * reported as a timeout, and a URL with scheme "sdc" and host "signup" is not loaded but handed to
 * the host as user id, password and agreement id. Page start and finish are forwarded as loading
 * state.
 */
package dk.daldelia.android.login.signup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.login.R;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SignupFragmentWeb extends AbstractTaskFragment {

    private static final String TAG_CERTIFICATE_ERROR = "TAG_CERTIFICATE_ERROR";

    private WebView signupWebView;
    private Callback listener;
    /**
     * Appended verbatim after the configured URL, so it starts a new query string, e.g.
     * "<signUpUrl>?chosenLanguage=da".
     */
    private final static String CHOSEN_LANGUAGE = "?chosenLanguage=";
    /**
     * Scheme and host that mark the end of the web flow; the three names below are the query
     * parameters read from that URL.
     */
    private static final String SIGNUP_INTERCEPTION_PROTOCOL = "sdc";
    private static final String SIGNUP_INTERCEPTION_URL = "signup";
    private static final String SIGNUP_INTERCEPTION_USER = "userId";
    private static final String SIGNUP_INTERCEPTION_PASSWORD = "password";
    private static final String SIGNUP_INTERCEPTION_AGREEMENTID = "agreementId";
    
    static SignupFragmentWeb newInstance() {
        return new SignupFragmentWeb();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback, or this cast throws ClassCastException on
        // attach.
        listener = (SignupFragmentWeb.Callback)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signup_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // show progress indicator if needed.
        if(isRunning()) {
            showProgressIndicator();
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    
        // On recreation the WebView gets the same client and settings and its saved history back,
        // so cookie clearing and the configuration request are skipped.
        if(savedInstanceState != null){
            signupWebView = (WebView)findViewById(R.id.signup_webview);
            signupWebView.setWebViewClient(new MyWebViewClient());
            signupWebView.getSettings().setJavaScriptEnabled(true);
            signupWebView.getSettings().setDomStorageEnabled(true);
            signupWebView.setWebChromeClient(new WebChromeClient());
            signupWebView.restoreState(savedInstanceState);
        }

        // On a first start the field is still null here, so the full setup and initial load run.
        if(signupWebView == null) {
            initializeWebViewAndLoadWebviewStart();
        }
    }

    private void initializeWebViewAndLoadWebviewStart(){
        // Both persistent and session cookies are cleared so the flow starts without an earlier
        // web session.
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().removeSessionCookie();

        signupWebView = (WebView) findViewById(R.id.signup_webview);
        WebViewClient client = new MyWebViewClient();
        signupWebView.setWebViewClient(client);
        // Together with LOAD_NO_CACHE below, pages are fetched from the network rather than from
        // cache.
        signupWebView.clearCache(true);


        // Lets pages in this WebView set and send cookies for domains other than the page's own.
        CookieManager.getInstance().setAcceptThirdPartyCookies(signupWebView, true);
        
        
        android.webkit.WebSettings webSettings = signupWebView.getSettings();
        webSettings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        signupWebView.setWebChromeClient(new WebChromeClient());
        
        // Nothing is loaded yet; the first URL is only known once the configuration response
        // arrives.
        getSignupUrl();
    }
    
    /**
     * The progress indicator is shown before the request and hidden again in done().
     */
    private void getSignupUrl() {
        runAndShowProgressIndicator();

        // fire getAppConfiguration request to get the URL
        CoreService.getAppConfiguration(new AbstractResponseListener<AppConfigurationModel>(this) {

                      @Override
                      public void success(AppConfigurationModel configuration) {
                          // A null configuration returns without loading and without telling the
                          // listener, so the WebView stays blank.
                          if(configuration == null){
                              return;
                          }
                          
                          // open webview
                          if(TextUtils.isEmpty(configuration.getSignUpUrl())){
                              // A null or empty signup URL is reported to the host through noURL
                              // instead of loading anything.
                              listener.noURL();
                          } else {
                              // Example: with app language "da" this loads
                              // "<signUpUrl>?chosenLanguage=da".
                              signupWebView.loadUrl(configuration.getSignUpUrl() + CHOSEN_LANGUAGE + MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.getLanguage());
                          }
                      }

                      @Override
                      public void done() {
                          super.done();

                          stopAndHideProgressIndicator();
                      }
                  });
    }

    /**
     * Steps back one page in the web history and does nothing when there is none; the host can ask
     * canWebviewGoBack first to decide whether to handle back itself.
     */
    public void navigateBack() {
        if(signupWebView != null && signupWebView.canGoBack()) {
            signupWebView.goBack();
        }
    }
    
    /**
     * Returns false until the WebView has been looked up.
     */
    public boolean canWebviewGoBack() {
        if (signupWebView != null) {
            return signupWebView.canGoBack();
        } else return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history so onActivityCreated can restore it on recreation.
        signupWebView.saveState(outState);
    }

    interface Callback {
        void signUpTimeout();
        void pageLoading(boolean state);
        void signUpFlowDone(String userId, String password, String agreementId, boolean isError);
        void noURL();
    }
    
    private class MyWebViewClient extends WebViewClient {
        /**
         * Any URL containing this substring, whether navigated to or failing to load, is reported
         * as a signup timeout.
         */
        private static final String AUTOLOGOFF_INTERCEPTION = "autologoff=yes";
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String stringUrl) {
            if(stringUrl != null){
                if(stringUrl.contains(AUTOLOGOFF_INTERCEPTION)){
                    listener.signUpTimeout();
                    return true;
                } else {
                    Uri url = Uri.parse(stringUrl);
                    if (url.getScheme().equals(SIGNUP_INTERCEPTION_PROTOCOL) && url.getHost().equals(SIGNUP_INTERCEPTION_URL) && url != null) {
                        // getQueryParameter already decodes the value once, so the decode below
                        // decodes userId a second time: "a%2540b" becomes "a%40b", then "a@b".
                        String userId = url.getQueryParameter(SIGNUP_INTERCEPTION_USER);
                        String password = url.getQueryParameter(SIGNUP_INTERCEPTION_PASSWORD);
                        String agreementId = url.getQueryParameter(SIGNUP_INTERCEPTION_AGREEMENTID);

                        // Decode the user name
                        if(!TextUtils.isEmpty(userId)){
                            try {
                                userId = URLDecoder.decode(userId, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                // If decoding throws, userId keeps the value read from the query.
                                Log.d("Error decoding userId", "" + e.getStackTrace());
                            }
                        }
                        
                        String action = url.getPathSegments().get(0).toString();

                        // Success needs all three values non-empty and action "ok"; anything else
                        // is reported with isError true, still passing whatever values were read,
                        // which may be null.
                        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(agreementId) && action.equals("ok")) {
                            listener.signUpFlowDone(userId, password, agreementId, false);
                        } else {
                            listener.signUpFlowDone(userId, password, agreementId, true);
                        }
                        // The intercepted URL is consumed either way, so the WebView never tries
                        // to load the "sdc" scheme.
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Overrides WebViewClient; handler.cancel() runs for every SSL error, so the page is not
         * loaded, while the spinner is hidden and the error logged only when the error reports its
         * primary error.
         */
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (error != null && error.hasError(error.getPrimaryError())) { // There was an error with the certificate in the SSL request
                stopAndHideProgressIndicator(); // hide spinner
                Log.d(TAG_CERTIFICATE_ERROR, error.toString());
            }
            handler.cancel();
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            
            // A failed load of an autologoff URL is still reported as a timeout; other load
            // failures are only logged and the host is not told.
            if(failingUrl.contains("autologoff=yes"))
                listener.signUpTimeout();
            else
             Log.d("Error in SignupFragment", "Error loading URL");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Paired with pageLoading(false) in onPageFinished so the host can show its own
            // loading state.
            listener.pageLoading(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            listener.pageLoading(false);
        }
    }
}
