/*
 * Loads the terms for the agreement number in its arguments through LoginService, shows them in a
 * scroll view and calls the host's Callback when accept is pressed. The accept button starts
 * disabled unless the scroll view already reports its end; a bottom-reached listener and a
 * layout-change listener enable it later. Fetched terms go into the saved state, so a recreated
 * fragment shows them again without a new request. The running flag follows the request so the
 * progress indicator returns on resume.
 */
package dk.daldelia.android.login.signup;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.Terms;
import dk.daldelia.android.login.login.service.LoginService;
import dk.daldelia.android.ui.ObservableScrollView;

/**
 * Shows the terms for an agreement. The accept button is enabled only once the end of the text
 * has been in view, by scrolling or because the whole text fits.
 */
public class TermsFragment extends AbstractTaskFragment {

    private static final String ARGUMENT_AGREEMENT_NO = TermsFragment.class.getName() + ".ARGUMENT_AGREEMENT_NO";
    private static final String DATA_TERMS = TermsFragment.class.getName() + ".DATA_TERMS";
    
    /**
     * Null until fetched or restored from saved state; must stay Serializable for
     * onSaveInstanceState.
     */
    private Terms terms;
    private Callback listener;
    private ObservableScrollView scrollView;
    /**
     * True from the start of the terms request until done(); it is not saved, so a recreated
     * instance starts with false.
     */
    private boolean running;

    public TermsFragment() {
        // Required empty public constructor
    }

    public static TermsFragment newInstance(String agreementNo) {
        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_AGREEMENT_NO, agreementNo);
        TermsFragment fragment = new TermsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // The host activity must implement Callback, or this cast throws ClassCastException.
        listener = (Callback)activity;
    }
    
    public interface Callback  {
        void termsAccepted();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup_terms, container, false);
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // get parameters
        String agreementNumber = null;
        if (getArguments() != null)
            agreementNumber = getArguments().getString(ARGUMENT_AGREEMENT_NO);
        
        // abort if not set
        if (agreementNumber == null) {
            // Fails fast when the fragment was not created through newInstance or was given a null
            // number.
            throw new IllegalArgumentException("agreementNumber cannot be null!");
        }
        
        // restore data
        if (savedInstanceState != null)
            terms = (Terms) savedInstanceState.getSerializable(DATA_TERMS);
        
        // setup view
        final Button acceptButton = (Button) getView().findViewById(R.id.signupAcceptTermsButton);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.termsAccepted();
            }
        });
        
        scrollView = (ObservableScrollView) getView().findViewById(R.id.signupTermsScrollView);
        
        // check if end of terms has been reached
        if (scrollView.isScrolledToEnd()) {
            acceptButton.setEnabled(true);
        } else {
            acceptButton.setEnabled(false);
            scrollView.setOnBottomReachedListener(new ObservableScrollView.OnBottomReachedListener() {
                @Override
                public void onBottomReached() {
                    acceptButton.setEnabled(true);
                    // Removed after the first call, since nothing here disables the button again.
                    scrollView.unregisterOnBottomReachedListener();
                }
            });
        }
        
        if (terms == null) {
            // fetch the terms for the agreement
            getTerms(agreementNumber);
        } else {
            setupUI();
        }
    }
    
    private void getTerms(String agreementNumber) {
        // Indicator and flag are set before the request and both cleared in done().
        showProgressIndicator();
        running = true;
        LoginService.getTermsMobileSignup(new AbstractResponseListener<Terms>(this) {
        
            @Override
            public void success(Terms data) {
                // Stored in the field so onSaveInstanceState keeps them across recreation.
                terms = data;
                
                setupUI();
            }
        
            @Override
            public void done() {
                running = false;
                hideProgressIndicator();
            }
        
        }, agreementNumber);
    }
    
    private void setupUI() {
        
        TextView terms_text = (TextView) findViewById(R.id.signupTermsText);
        
        // fill text
        if (terms != null)
            terms_text.setText(terms.getTerms());
        
        // The end shows only once the text is laid out: terms too short to scroll, or scrolled to
        // the end before a restore, enable the accept button then.
        final View acceptButton = findViewById(R.id.signupAcceptTermsButton);
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // canScrollVertically(1) is false when the content cannot move further down, e.g.
                // text shorter than the view; this listener only ever enables the button.
                if (scrollView.isScrolledToEnd() || !scrollView.canScrollVertically(1)) {
                    acceptButton.setEnabled(true);
                }
            }
        });
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Shows the indicator again only for a request this instance started and that has not
        // reached done().
        if (running) {
            showProgressIndicator();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Null terms are saved as null, so a recreated fragment fetches them again.
        outState.putSerializable(DATA_TERMS, terms);
    }
}
