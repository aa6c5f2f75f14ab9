package dk.daldelia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.integration.AbstractService;

import java.io.IOException;

import org.springframework.http.HttpHeaders;

public class BankId2SignDialog extends AbstractSigningFragment {


    private BankConfiguration conf = MobilebankConfiguration.getInstance();

    /**
     * Built once per instance from the configuration: base URL, then bank name, then the fixed
     * signing web client path.
     */
    private final String bankId2Url = conf.getBaseURL() + "/" + conf.getName() + "/logon/bankidjs/getSigningWebClient/v1";

    private WebView bankIdWebView;

    public static BankId2SignDialog newInstance() {
        return new BankId2SignDialog();
    }

    public BankId2SignDialog() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_bankid2_sign, null);

        bankIdWebView = (WebView) view.findViewById(R.id.fragmentWebView);

        builder.setView(view);

        // This no-op listener only makes the neutral button exist; its real click handler is
        // attached in onStart.
        builder.setNeutralButton(R.string.app_cancel_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Will be overridden later
            }
        });

        builder.setTitle(R.string.sign_bankidmobile_dialog_title);

        return builder.create();
    }


    @Override
    public void onStart() {
        super.onStart();


        // An AlertDialog's buttons exist only once the dialog is shown, so the handler is attached
        // in onStart. Setting a View.OnClickListener directly also stops the button from
        // dismissing the dialog on its own, so the dialog stays open when isCancable() is false.
        AlertDialog d = (AlertDialog) getDialog();


        Button negativeButton = d.getButton(AlertDialog.BUTTON_NEUTRAL);
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (isCancable()) {
                    dismiss();

                    listener.otpCancelled();

                }
            }
        });
        // Clearing these window flags, including FLAG_ALT_FOCUSABLE_IM, lets the dialog window
        // take focus and bring up the soft keyboard for fields inside the WebView.
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

    }


    @Override
    public void otpReadyforInput() {
        hideProgressIndicator();
        initializeWebViewAndLoadWebviewStart();
    }

    /**
     * Called when the page reports status 1; it shows progress first and then hands off to the
     * listener.
     */
    public void bankId2Collect() {
        showProgressIndicator();
        listener.otpSubmitted();

    }

    private void initializeWebViewAndLoadWebviewStart() {
        bankIdWebView.setWebViewClient(new MyWebViewClient());
        // Clearing the cache and using LOAD_NO_CACHE makes every load fetch the web client fresh.
        bankIdWebView.clearCache(true);

        WebSettings webSettings = bankIdWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        bankIdWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("WebChromeClient", "cm.message: " + cm.message() + " from line " + cm.lineNumber() + " of " + cm.sourceId() + ", level: " + cm.messageLevel().ordinal());
                return false;
            }
        });
        // The session handler fills in the headers. If it throws, the error is logged and the page
        // still loads with whatever headers were set. toSingleValueMap keeps only the first value
        // of each header.
        HttpHeaders headers = new HttpHeaders();
        try {
            AbstractService.getSessionHandler().doWithHeaders(headers);
        } catch (IOException e) {
            Log.e("BankId2SignDialog", "cookiehandling in webviews", e);
        }
        bankIdWebView.loadUrl(bankId2Url, headers.toSingleValueMap());

    }

    private class MyWebViewClient extends WebViewClient {

        private final String TAG = MyWebViewClient.class.getSimpleName();
        private static final String BANKID_INTERCEPTION_STATUS = "status";
        private static final String BANKID_INTERCEPTION_URL = "bankid";
        private static final String INTERCEPTION_PROTOCOL = "sdc";

        private static final String TAG_CERTIFICATE_ERROR = "TAG_CERTIFICATE_ERROR";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading: " + url);

            if (url == null) {
                return true;
            }

            Uri uri = Uri.parse(url);

            String protocol = uri.getScheme();
            String uriDomain = uri.getHost();

            // Intercepts sdc://bankid?status=... callbacks from the BankID web client
            if (uri != null && protocol.equals(INTERCEPTION_PROTOCOL) && uriDomain.equals(BANKID_INTERCEPTION_URL)) {
                // Example: status=1 gives 1 and calls bankId2Collect. status=undefined, in any
                // letter case, gives -1, and status=0 gives 0; both of these only hide progress.
                // status=5 is logged as unsupported and also hides progress.
                int status = uri.getQueryParameter(BANKID_INTERCEPTION_STATUS).equalsIgnoreCase("undefined") ? -1 : Integer.parseInt(uri.getQueryParameter("status"));

                switch (status) {
                    case -1:
                        hideProgressIndicator();
                        break;

                    case 0:
                        hideProgressIndicator();
                        break;

                    case 1:
                        bankId2Collect();
                        break;

                    default:
                        Log.e(TAG, "Unsupported BankId status " + status);
                        hideProgressIndicator();
                        break;
                }
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d(TAG_CERTIFICATE_ERROR, error.toString());
            if (error != null && error.hasError(error.getPrimaryError()))
                Log.d(TAG_CERTIFICATE_ERROR, error.toString());
            // Any SSL error cancels the load instead of proceeding, after the error has been
            // logged.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            Log.d(TAG, "BankId2SignDialog Fragment - onReceivedError: " + failingUrl);

            super.onReceivedError(view, errorCode, description, failingUrl);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "BankId2SignDialog Fragment - onPageStarted: " + url);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "BankId2SignDialog Fragment - onPageFinished: " + url);

            super.onPageFinished(view, url);
        }


    }
}
