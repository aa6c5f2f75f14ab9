/*
 * Shows one configured web page in a WebView and reports the page title and any downloaded PDF to
 * the host activity. The configuration travels in the fragment's arguments. onViewCreated sets up
 * the client and the download listener, then either restores the saved page history or loads the
 * page; when either shared-session flag is set, it first fetches the shared session cookie.
 * loadUrl builds the final URL and sends the session headers. downloadPdf fetches a PDF on a
 * background task and hands a viewer intent back through Callback. mWebView is null after
 * onDestroyView, and the async completions check it before touching it.
 */
package dk.daldelia.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.springframework.http.HttpHeaders;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.model.miscellanious.SharedSession;
import dk.daldelia.android.task.AbstractAsync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Shows the page of a WebViewActivity.WebViewConfiguration: the request carries the app's session
 * headers; the configuration may add the shared session cookie, the app's cookies or a ticket.
 * With the MIME type check, a PDF that the page leads to is downloaded with the session and handed
 * to a viewer through the host.
 */
public class WebViewFragment extends Fragment {

    private static final String TAG = WebViewFragment.class.getSimpleName();

    /**
     * Argument key under which newInstance stores the serializable configuration and
     * getConfiguration reads it back.
     */
    private static final String DATA_WEBVIEW_CONFIGURATION = WebViewFragment.class.getName() + ".DATA_WEBVIEW_CONFIGURATION";
    private static final String PARAMETER_TICKET = "ticket";
    /**
     * Compared by prefix, so a MIME type with parameters after it still counts as a PDF; also used
     * as the type hint when guessing the file name.
     */
    private static final String MIME_TYPE_PDF = "application/pdf";

    /**
     * Set in onCreateView and cleared in onDestroyView; code that may run after the view is gone
     * checks it for null.
     */
    private WebView mWebView;
    private View mProgress;
    /**
     * The host activity, cast in onAttach (a host that does not implement Callback fails there)
     * and null after detach, so calls through it are guarded.
     */
    private Callback callback;

    /**
     * Implemented by the host activity.
     */
    public interface Callback {
        /**
         * The title of the shown page (or the configuration's name).
         */
        void newTitle(String title);

        /**
         * A downloaded PDF is ready; the intent opens it in a viewer.
         */
        void startPdfViewer(Intent i);
    }

    public static WebViewFragment newInstance(WebViewActivity.WebViewConfiguration webViewConfiguration) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putSerializable(DATA_WEBVIEW_CONFIGURATION, webViewConfiguration);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callback = (Callback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview, container, false);
        mWebView = (WebView) view.findViewById(R.id.fragmentWebView);
        mProgress = view.findViewById(R.id.progressBarCircle);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final WebViewActivity.WebViewConfiguration configuration = getConfiguration();

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgress.setVisibility(View.INVISIBLE);
                if (callback != null) {
                    // A non-empty configured name wins over the page's own title, so every page of
                    // such a configuration shows the same title.
                    callback.newTitle(TextUtils.isEmpty(configuration.getName()) ? view.getTitle() : configuration.getName());
                }
            }
        });
        if (configuration.isCheckMimeType()) {
            mWebView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // Only PDFs are handled; other downloads that the page starts are ignored.
                    if (mimetype != null && mimetype.startsWith(MIME_TYPE_PDF)) {
                        // guessFileName builds the file name from the URL and the
                        // Content-Disposition header, with PDF as the type hint.
                        downloadPdf(url, URLUtil.guessFileName(url, contentDisposition, MIME_TYPE_PDF));
                    }
                }
            });
        }

        // When the saved page history is restored, the page is not loaded again, so no request and
        // no cookie setup run.
        if (savedInstanceState != null && mWebView.restoreState(savedInstanceState) != null) {
            return;
        }
        if (configuration.isEikaSharedSession() || configuration.isJutlanderSharedSession()) {
            // The page shares the app's session through the shared session cookie. A silent
            // listener gets every outcome through success (null when the key could not be had).
            CoreService.getCachedSharedSession(new AbstractSilentResponseListener<SharedSession>() {
                @Override
                public void success(SharedSession sharedSession) {
                    if (sharedSession != null && !TextUtils.isEmpty(sharedSession.getSharedSessionKey())) {
                        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
                        cookieManager.setAcceptCookie(true);
                        cookieManager.setCookie(configuration.getUrl(), sharedSession.getSharedSessionKey() + ";path=/");
                    }
                    // The cookie arrives asynchronously; if the view was destroyed in the
                    // meantime, nothing is loaded.
                    if (mWebView != null) {
                        loadUrl(configuration);
                    }
                }
            });
        } else {
            loadUrl(configuration);
        }
    }

    private void loadUrl(WebViewActivity.WebViewConfiguration configuration) {
        // Runs before the request so that it takes effect for this load.
        if (configuration.isSynchronizeCookies()) {
            AbstractService.getSessionHandler().synchronizeCookiesWithWebView();
        }
        String url = configuration.getUrl();
        if (!TextUtils.isEmpty(configuration.getTicket())) {
            // The ticket is added as a query parameter, encoded by Uri.Builder: a URL ending in
            // ?a=1 with ticket T then ends in ?a=1&ticket=T.
            url = Uri.parse(url).buildUpon().appendQueryParameter(PARAMETER_TICKET, configuration.getTicket()).build().toString();
        }
        // toSingleValueMap keeps only the first value of each session header, since WebView takes
        // a plain map.
        mWebView.loadUrl(url, getSessionHeaders().toSingleValueMap());
    }

    /**
     * Fills a new HttpHeaders from the session handler on each call, so a later call picks up
     * changed session values.
     */
    private static HttpHeaders getSessionHeaders() {
        HttpHeaders headers = new HttpHeaders();
        try {
            AbstractService.getSessionHandler().doWithHeaders(headers);
        } catch (IOException e) {
            // A failure is only logged; the caller gets whatever headers were added before it,
            // possibly none.
            Log.e(TAG, "session headers for the web view", e);
        }
        return headers;
    }

    /**
     * Downloads the PDF into the app's download folder (with the session's cookies when it is on the
     * configured page's host), then hands a viewer intent for it to the host.
     */
    private void downloadPdf(final String url, final String fileName) {
        mProgress.setVisibility(View.VISIBLE);
        // The host, context and folder are read here on the calling thread and captured as finals
        // for the background task.
        final String sessionHost = Uri.parse(getConfiguration().getUrl()).getHost();
        final Context context = requireContext();
        final File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        new AbstractAsync<Void, File>(new AbstractSilentResponseListener<File>() {
            @Override
            public void success(File file) {
                // A silent listener gets every outcome here: null when the download failed.
                if (mProgress != null) {
                    mProgress.setVisibility(View.INVISIBLE);
                }
                // Nothing opens when the download failed or the fragment has been detached from
                // its host.
                if (file == null || callback == null) {
                    return;
                }
                // The file is shared through the FileProvider whose authority is the package name
                // plus .provider, and the intent grants the viewer read access to that URI.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, MIME_TYPE_PDF);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                callback.startPdfViewer(intent);
            }
        }) {
            @Override
            protected File doInBackgroundImp(Void... params) throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                for (Map.Entry<String, List<String>> header : getSessionHeaders().entrySet()) {
                    // Of the session headers, only the Cookie header is copied, and only when the
                    // PDF's host equals the configured page's host, ignoring case; a PDF on
                    // another host gets no session cookie. Several cookie values are joined with
                    // "; ", so a=1 and b=2 become a=1; b=2.
                    if ("Cookie".equalsIgnoreCase(header.getKey())
                            && sessionHost != null && sessionHost.equalsIgnoreCase(connection.getURL().getHost())) {
                        connection.setRequestProperty("Cookie", TextUtils.join("; ", header.getValue()));
                    }
                }
                try {
                    // Any status other than 200 throws before a file is created or overwritten.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("PDF download failed with " + connection.getResponseCode());
                    }
                    // Creates the folder if it is missing; an existing file with the same name is
                    // overwritten.
                    downloadDir.mkdirs();
                    File file = new File(downloadDir, fileName);
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        // Both streams close even when a read or write fails; the connection is
                        // released by the outer finally.
                        out.close();
                        in.close();
                    }
                    return file;
                } finally {
                    connection.disconnect();
                }
            }
        }.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            // Saves the page history into the same bundle that onViewCreated later passes to
            // restoreState.
            mWebView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mWebView = null;
    }

    /**
     * Steps one page back in the page history; false when there is none.
     */
    public boolean goBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    /**
     * True when the web view shows no page (e.g. the URL led straight to a download).
     */
    public boolean isWebviewEmthy() {
        return mWebView == null || mWebView.copyBackForwardList().getSize() == 0;
    }

    private WebViewActivity.WebViewConfiguration getConfiguration() {
        // Deserializes the configuration from the arguments on every call; the fragment must have
        // been created through newInstance, or getArguments is null.
        return (WebViewActivity.WebViewConfiguration) getArguments().getSerializable(DATA_WEBVIEW_CONFIGURATION);
    }
}
