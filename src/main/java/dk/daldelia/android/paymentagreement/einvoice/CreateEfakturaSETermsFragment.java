/*
 * Shows the terms as HTML in a WebView and sends a sign-up request through EInvoiceService when
 * the accept button is tapped. When the request is done, the host gets termsAccepted if success
 * was reported and termsDeclined otherwise. isRunning stops repeated taps from starting a second
 * request.
 */
package dk.daldelia.android.paymentagreement.einvoice;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.service.EInvoiceService;

public class CreateEfakturaSETermsFragment extends AbstractTaskFragment {

    public static CreateEfakturaSETermsFragment newInstance() {
        return new CreateEfakturaSETermsFragment();
    }

    private Callback listener;

    public interface Callback {
        void termsAccepted();
        void termsDeclined();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The host must implement Callback, or attaching throws ClassCastException.
        listener = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_efaktura_se_terms_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Button acceptTermsButton = getView().findViewById(R.id.signupAcceptTermsButton);
        acceptTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                termsAccepted();
            }
        });

        WebView webView = (WebView) findViewById(R.id.signupTermsWebView);
        // The terms text comes from a string resource and is shown as HTML with no base URL.
        webView.loadDataWithBaseURL(null, getString(R.string.payment_agreements_efakturaSE_signup_terms_label), "text/html", "UTF-8", null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A request can still be running after the view has been recreated, so its progress
        // indicator is shown again.
        if (isRunning()) {
            showProgressIndicator();
        }
    }


    private void termsAccepted() {
        if (isRunning()) {
            return;
        }

        runAndShowProgressIndicator();

        EInvoiceService.signupEinvoiceSE(new AbstractTransactionResponseListener(this) {

            // Set only by success. done reads this flag to choose the outcome, so every other way
            // through the listener ends as a decline.
            boolean success = false;

            @Override
            public void success(StatusMessage message) {
                success = true;
            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
                stopped();
                if (success) {
                    listener.termsAccepted();
                } else{
                    listener.termsDeclined();
                }
            }
        });
    }
}
