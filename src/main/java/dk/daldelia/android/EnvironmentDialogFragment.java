/*
 * Shows a dialog titled ENVIRONMENT whose WebView loads the build information page of an
 * environment base URL given to newInstance. The circular progress bar is hidden once the page
 * finishes loading, and the OK button only closes the dialog.
 */
package dk.daldelia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EnvironmentDialogFragment extends AbstractDialogFragment {

    private static final String DATA_ENVIRONMENT_URL = EnvironmentDialogFragment.class.getName() + "DATA_ENVIRONMENT_URL";

    public static EnvironmentDialogFragment newInstance(String environmentUrl) {
        EnvironmentDialogFragment fragment = new EnvironmentDialogFragment();

        Bundle args = new Bundle();
        args.putString(DATA_ENVIRONMENT_URL, environmentUrl);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder buildDialog = new AlertDialog.Builder(getActivity());
        buildDialog.setTitle("ENVIRONMENT");

        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.webview, null);

        final WebView webView = (WebView) dialogView.findViewById(R.id.fragmentWebView);

        // The path is appended directly to the stored base, so a base ending in a slash gives a
        // double slash.
        webView.loadUrl(getArguments().getString(DATA_ENVIRONMENT_URL) + "/buildversion/info");
        // The client set here hides the spinner when loading finishes.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                dialogView.findViewById(R.id.progressBarCircle).setVisibility(View.INVISIBLE);
            }
        });

        buildDialog.setView(dialogView);
        // With no listener, the button only closes the dialog.
        buildDialog.setNegativeButton(R.string.app_ok_action, null);

        return buildDialog.create();
    }
}
