/*
 * Shows the enablement conditions and runs the first attestation request, showing one of three
 * states: preparing (spinner and text), proceed or retry. On activity creation it resets to
 * preparing, builds a 15-second timer, starts it and asks the host to attest if Google Play
 * services is available. The host reports the outcome through setStateProceed or setStateRetry,
 * and the timer switches to retry if it runs out first. The retry button repeats the whole setup,
 * and the proceed button hands control to the host through onConditionsAccepted.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.login.R;

public class EnableAppConditionsFragment extends AbstractTaskFragment {

    private static final String TAG = EnableAppConditionsFragment.class.getSimpleName();
    /**
     * 15 * 1000 = 15000 ms without an attestation result before the retry button is shown.
     */
    private static final int COUNTDOWN_MILLIS_BEFORE_RETRY = 15*1000;

    /**
     * Rebuilt on every setup and started in initAttestation; setStateProceed cancels it and
     * requires it to exist.
     */
    private CountDownTimer mCountDownTimer;
    private Callback mCallback;
    private ProgressBar mProgressBarPreparing;
    private TextView mTextViewPreparing;
    private Button mProceedButton;
    private Button mRetryButton;

    public static EnableAppConditionsFragment newInstance() {
        EnableAppConditionsFragment conditions = new EnableAppConditionsFragment();
        Bundle arguments = new Bundle();
        conditions.setArguments(arguments);
        return conditions;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.enable_app_conditions_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mProgressBarPreparing = (ProgressBar) findViewById(R.id.progressBarPreparing);
        mTextViewPreparing = (TextView) findViewById(R.id.textViewPreparing);
        mProceedButton = (Button) findViewById(R.id.proceedButton);
        mRetryButton = (Button) findViewById(R.id.retryButton);
        // Setup must come first because it builds the timer; in the reverse order initAttestation
        // would find no timer and no timeout would run.
        setupConditionsView();
        initAttestation();
    }

    private void setupConditionsView() {
        // Each state method null-checks its views, so it does nothing to a view that has not yet
        // been looked up.
        setStatePreparing();

        TextView textView = (TextView)findViewById(R.id.conditionsTextView);
        // The conditions string resource is HTML and is rendered as styled text.
        textView.setText(Html.fromHtml(getString(R.string.login_enableApp_conditions_label)));
        setupProceedButton();
        setupRetryButton();
        setupRetryCountDownTimer();
    }

    private void setStatePreparing() {
        if(mProgressBarPreparing != null) {
            mProgressBarPreparing.setVisibility(View.VISIBLE);
        }
        if(mTextViewPreparing != null) {
            mTextViewPreparing.setVisibility(View.VISIBLE);
        }
        if(mProceedButton != null) {
            mProceedButton.setVisibility(View.GONE);
        }
        if(mRetryButton != null) {
            mRetryButton.setVisibility(View.GONE);
        }
    }

    protected void setStateProceed() {
        // Cancelled so the pending countdown cannot later switch this screen back to retry.
        mCountDownTimer.cancel();
        if(mProgressBarPreparing != null) {
            mProgressBarPreparing.setVisibility(View.GONE);
        }
        if(mTextViewPreparing != null) {
            mTextViewPreparing.setVisibility(View.GONE);
        }
        if(mProceedButton != null) {
            mProceedButton.setVisibility(View.VISIBLE);
        }
        if(mRetryButton != null) {
            mRetryButton.setVisibility(View.GONE);
        }
    }

    protected void setStateRetry() {
        if(mProgressBarPreparing != null) {
            mProgressBarPreparing.setVisibility(View.GONE);
        }
        if(mTextViewPreparing != null) {
            mTextViewPreparing.setVisibility(View.GONE);
        }
        if(mProceedButton != null) {
            mProceedButton.setVisibility(View.GONE);
        }
        if(mRetryButton != null) {
            mRetryButton.setVisibility(View.VISIBLE);
        }
    }

    private void setupProceedButton() {
        Button proceedButton = (Button)findViewById(R.id.proceedButton);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onConditionsAccepted();
            }
        });
    }

    private void setupRetryButton() {
        Button retryButton = (Button)findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reruns the full setup: back to preparing, a fresh timer, then a new
                // attestation request through the host.
                setupConditionsView();
                initAttestation();
            }
        });
    }

    private void setupRetryCountDownTimer() {
        // Any earlier timer is cancelled so a retry does not leave an old countdown that could
        // still fire.
        if(mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        // The interval equals the total, so only onFinish matters and onTick is ignored.
        mCountDownTimer = new CountDownTimer(COUNTDOWN_MILLIS_BEFORE_RETRY, COUNTDOWN_MILLIS_BEFORE_RETRY) {
            @Override
            public void onTick(long l) {
                // Not in interval. We only take the event when the time is up rather than onTick
            }

            @Override
            public void onFinish() {
                // Fires when 15 s pass without setStateProceed; a success that arrives later can
                // still switch to proceed.
                setStateRetry();
            }
        };
    }

    private void initAttestation() {
        if(mCountDownTimer != null) {
            // Cancel and then start restarts the countdown at the full 15 s, even if an earlier
            // run was still active.
            mCountDownTimer.cancel();
            mCountDownTimer.start();
        }

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int result = googleApiAvailability.isGooglePlayServicesAvailable(getContext());
        // Only SUCCESS leads to an attestation request. Any other code asks the host to prompt for
        // an update and shows retry at once, while the timer keeps running.
        if(result == ConnectionResult.SUCCESS) {
            mCallback.onRequestAttestation();
        } else {
            // Not possible to attest due to google services update is required
            mCallback.onGoogleServicesUpdateRequired();
            setStateRetry();
        }
    }

    /**
     * Contract the host activity must implement: it receives update prompts and attestation
     * requests, and learns when the conditions are accepted.
     */
    public interface Callback {
        void onGoogleServicesUpdateRequired();
        void onConditionsAccepted();
        void onRequestAttestation();
    }
}
