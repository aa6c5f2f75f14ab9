/*
 * Shows a dialog where the user types a PIN and then an SMS one-time code on an on-screen numeric
 * keyboard, and hands both to the host listener. Key presses go to whichever PasscodeWidget is
 * current. That starts as the PIN field, and once the PIN becomes valid the inputChanged listener
 * moves focus to the SMS field and asks the listener for an OTP, once per dialog state. The
 * primary (OK) button is enabled only while both fields are valid, and pressing it disables input
 * and submits. An enable request made before the views exist is held until onCreateDialog, and the
 * entered values, enabled flag and OTP-requested flag are kept in the saved state.
 */
package dk.daldelia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.ui.AbstractNumericInputWidget;
import dk.daldelia.android.ui.PasscodeWidget;

/**
 * Acts as its own keyboard listener, and reports to the inherited listener through requestOtp and
 * otpSubmitted.
 */
public class OtpFragmentDialog extends AbstractSigningFragment implements NumericKeyboard.OnNumberPressedListener {
    public static final String TAG_OTP_FRAGMENT_DIALOG = OtpFragmentDialog.class.getPackage().getName() + ".OTP_FRAGMENT_DIALOG";

    private PasscodeWidget mSms = null;
    private PasscodeWidget mPin = null;
    /**
     * Target of digits, deletes and focus; once the dialog is built it is either mPin or mSms, and
     * before that it is null.
     */
    private PasscodeWidget mCurrentInputContainer = null;
    private View mProgressIndicator;
    /**
     * Saved and restored with the instance state so that recreating the dialog does not lead to a
     * second requestOtp call; a long delete that clears both fields does not reset it.
     */
    private boolean isOtpRequested = false;
    /**
     * Remembers an enable request made before onCreateDialog built the views; only a true value is
     * acted on there.
     */
    private boolean setEnabledOnCreate = false;

    final AbstractNumericInputWidget.OnChildClickListener passcodeClickListener = new AbstractNumericInputWidget.OnChildClickListener() {

        @Override
        public void onChildClick(PasscodeWidget passcode) {
            // Tapping a field makes it the target of later key presses.
            mCurrentInputContainer = passcode;
            mCurrentInputContainer.doRequestFocus();
        }
    };

    final AbstractNumericInputWidget.OnInputChangedListener inputChangedListener = new AbstractNumericInputWidget.OnInputChangedListener() {

        @Override
        public void inputChanged(String value) {
            // Registered only on mPin, so it fires on PIN changes but moves on only when the PIN
            // is current and valid, e.g. on the digit that completes it.
            if (mCurrentInputContainer == mPin && mCurrentInputContainer.isInputValid()) {
                mCurrentInputContainer = mSms;
                mCurrentInputContainer.doRequestFocus();
                if (!isOtpRequested) {
                    listener.requestOtp();
                    isOtpRequested = true;
                }
            }
        }
    };
    private NumericKeyboard keyboard;
    private static final String DATA_IS_OTP_REQUESTED = OtpFragmentDialog.class.getName() + ".IS_OTP_REQUESTED";
    private static final String DATA_PIN = OtpFragmentDialog.class.getName() + ".DATA_PIN";
    private static final String DATA_SMS_CODE = OtpFragmentDialog.class.getName() + ".DATA_SMS_CODE";

    public static OtpFragmentDialog newInstance() {
        OtpFragmentDialog f = new OtpFragmentDialog();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog is cancellable only while input is enabled. setEnabled(false) turns cancelling
        // off while a request is running.
        this.setCancelable(keyboard == null || keyboard.isEnabled());

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        if (savedInstanceState != null) {
            isOtpRequested = savedInstanceState.getBoolean(DATA_IS_OTP_REQUESTED, false);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.otp_dialog, null);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            layout.findViewById(R.id.dialog_layout).setBackgroundColor(Color.WHITE);
        }

        mProgressIndicator = layout.findViewById(R.id.progress);

        keyboard = (NumericKeyboard) layout.findViewById(R.id.numericKeyboard);
        keyboard.getSecondaryButton().setText(R.string.app_delete_action);
        keyboard.getSecondaryButton().setEnabled(true);
        keyboard.setListener(this);

        mPin = (PasscodeWidget) layout.findViewById(R.id.pinCodeContainer);

        mPin.setOnChildClickListener(passcodeClickListener);
        mPin.setOnInputChangedListener(inputChangedListener);
        mSms = (PasscodeWidget) layout.findViewById(R.id.smsCodeContainer);
        mSms.setOnChildClickListener(passcodeClickListener);

        mSms.setShowClearText(true);
        // Input always starts at the PIN field, also after recreation, while the restored values
        // are written directly into both fields below.
        mCurrentInputContainer = mPin;

        if (savedInstanceState != null) {
            mPin.setValue(savedInstanceState.getString(DATA_PIN));
            mSms.setValue(savedInstanceState.getString(DATA_SMS_CODE));
            // Restores the progress, keyboard and cancelable state saved by onSaveInstanceState;
            // without saved state the arguments decide.
            setEnabled(savedInstanceState.getBoolean(DATA_IS_ENABLED));
        } else if (getArguments() != null) {
            setEnabled(getArguments().getBoolean(DATA_IS_ENABLED));
        }

        builder.setView(layout);
        builder.setTitle(R.string.otp_authentication_title);
        // Applies an enable from otpReadyforInput that arrived before the views existed; it runs
        // after the restore above, so it overrides a restored false.
        if(setEnabledOnCreate) {
            setEnabled(true);
        }
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCurrentInputContainer != null) {
            mCurrentInputContainer.doRequestFocus();
        }
    }

    @Override
    public void otpReadyforInput() {
        setEnabled(true);
    }

    @Override
    public void setEnabled(boolean enabled) {

        // The progress view is only assigned in onCreateDialog, so before that the request can
        // only be stored.
        if (mProgressIndicator == null) {
            setEnabledOnCreate = enabled;
            return;
        }

        // Disabled means work is pending: the spinner shows, keys stop responding and the dialog
        // cannot be cancelled.
        mProgressIndicator.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        keyboard.setEnabled(enabled);
        this.setCancelable(enabled);
        if (enabled) { // only call update keyboard if we are enabling the
            // keyboard, otherwise we leave the state of the primary
            // button (OK)
            updateKeyboard();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DATA_SMS_CODE, mSms.getInput());
        outState.putString(DATA_PIN, mPin.getInput());
        // A keyboard that was never created counts as disabled.
        outState.putBoolean(DATA_IS_ENABLED, keyboard != null && keyboard.isEnabled());
        outState.putBoolean(DATA_IS_OTP_REQUESTED, isOtpRequested);
    }

    private void updateKeyboard() {
        View primary = keyboard.getPrimaryButton();
        // OK is enabled and focused only when both PIN and SMS code are valid; any incomplete
        // input disables it again.
        if (isAllFilled()) {
            primary.setEnabled(true);
            primary.requestFocus();
        } else {
            primary.setEnabled(false);
        }
    }

    private boolean isAllFilled() {
        return mSms.isInputValid() && mPin.isInputValid();

    }

    private void switchCurrentInputContainer() {
        // Toggles between the two fields; delete uses it to step back from an empty SMS field.
        mCurrentInputContainer = mCurrentInputContainer == mSms ? mPin : mSms;
    }

    @Override
    public void onNumericPressed(int value, String clickedValue, String repeatingValue) {
        // The digit goes to the current field, then OK is re-evaluated.
        mCurrentInputContainer.appendValue(String.valueOf(value));
        updateKeyboard();
    }

    @Override
    public void onNumericLongPressed(int value, String clickedValue, String repeatingValue) {
        // A long press adds the digit once, like a short press.
        onNumericPressed(value, clickedValue, null);
    }

    @Override
    public void onSecondaryLongPressed() {
        // Long delete clears both fields and restarts at the PIN, and updateKeyboard then disables
        // OK.
        mPin.resetInput();
        mSms.resetInput();
        mCurrentInputContainer = mPin;
        mCurrentInputContainer.doRequestFocus();
        updateKeyboard();
    }

    @Override
    public void onPrimaryPressed() {
        // Input is disabled before submitting so no more keys or cancels reach the dialog while
        // the host handles the values.
        setEnabled(false);
        listener.otpSubmitted(mPin.getInput(), mSms.getInput(), 18);
    }

    @Override
    public void onSecondaryPressed() {

        // Deleting from an empty SMS field moves back into the PIN: with the PIN complete and the
        // SMS empty, one press focuses the PIN and removes its last digit.
        if (mCurrentInputContainer == mSms && mCurrentInputContainer.isEmpty()) {
            switchCurrentInputContainer();
        }
        mCurrentInputContainer.doRequestFocus();
        mCurrentInputContainer.delete();
        updateKeyboard();

    }

}
