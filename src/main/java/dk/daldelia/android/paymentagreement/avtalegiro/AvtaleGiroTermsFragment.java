/*
 * Shows the AvtaleGiro terms as HTML in a WebView and reports approval to the host activity
 * through Callback. The host is captured in onAttach, so it must implement Callback. Only the
 * approve button calls back from here; declining is left to the host.
 */
package dk.daldelia.android.paymentagreement.avtalegiro;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.paymentagreement.R;

public class AvtaleGiroTermsFragment extends AbstractTaskFragment
{
    public interface Callback
    {
        void termsAccepted();

        void termsDeclined();
    }

    private Callback listener;

    public static AvtaleGiroTermsFragment newInstance()
    {
        return new AvtaleGiroTermsFragment();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // A host activity that does not implement Callback fails here with a ClassCastException.
        listener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.payment_agreement_avtale_giro_terms, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        final Button approveButton = (Button) getView().findViewById(R.id.approveButton);

        approveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.termsAccepted();
            }
        });

        final WebView termsWebView = (WebView) findViewById(R.id.termsWebView);
        final String termsText = getString(R.string.payment_agreements_avtaleGiro_create_terms_label);
        // The string resource holds HTML markup, which is rendered as UTF-8 text/html with no base
        // URL.
        termsWebView.loadDataWithBaseURL(null, termsText, "text/html", "UTF-8", null);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Shows the progress indicator again on return if a task is still reported as running.
        if (isRunning())
        {
            showProgressIndicator();
        }
    }
}
