/*
 * Lets the user type a new PIN twice on an on-screen numeric keyboard and sends it to
 * LoginService, either as a change that also sends the old PIN or as a first-time set. The factory
 * method used picks the mode, which is stored in the arguments. onActivityCreated sends key
 * presses into the first field until that field reports valid input, then into the repeat field,
 * and enables the submit key only when the two match. Submission is guarded by the task fragment's
 * running flag and shows a progress indicator. A network error clears both fields, and success is
 * reported to the hosting activity through Callback.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.LoginService;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.ui.NumericInputEditText;

public class ChangePinFragment extends AbstractTaskFragment {

    private static final String DATA_OLD_PASSWORD = ChangePinFragment.class.getSimpleName() + ".oldPin";
    private static final String DATA_CHANGE_PIN_TYPE = ChangePinFragment.class.getSimpleName() + ".changePinType";
    /**
     * Read from the arguments in onActivityCreated and null until then, so changePin depends on
     * that having run first.
     */
    private ChangePinType changePinType;

    /**
     * CHANGE_PIN mode: the old PIN is kept in the arguments and sent together with the new one.
     */
    public static ChangePinFragment newInstance(String oldPassword) {
        ChangePinFragment fragment = new ChangePinFragment();
        Bundle arguments = new Bundle();
        arguments.putString(DATA_OLD_PASSWORD, oldPassword);
        arguments.putSerializable(DATA_CHANGE_PIN_TYPE, ChangePinType.CHANGE_PIN);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * SET_PIN mode stores no old PIN, so getOldPin would return null; only the CHANGE_PIN branch
     * reads it.
     */
    public static ChangePinFragment newInstance() {
        ChangePinFragment fragment = new ChangePinFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(DATA_CHANGE_PIN_TYPE, ChangePinType.SET_PIN);
        fragment.setArguments(arguments);
        return fragment;
    }

    private Callback mCallback;

    private NumericInputEditText mPincodeWidget;
    private NumericInputEditText mPincodeRepeatWidget;
    private NumericKeyboard mKeyboard;

    CheckBox mCheckboxRemember = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback, or this cast throws ClassCastException at
        // attach time.
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_change_pin_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mKeyboard = (NumericKeyboard) findViewById(R.id.numericKeyboard);
        // Both keys start disabled: delete is turned on by the first field's listener once it has
        // input, and submit by the repeat field's listener once the two PINs match.
        mKeyboard.getSecondaryButton().setText(R.string.app_delete_action);
        mKeyboard.getSecondaryButton().setEnabled(false);
        mKeyboard.getPrimaryButton().setEnabled(false);

        mKeyboard.setListener(new NumericKeyboard.OnNumberPressedListener() {
            @Override
            public void onPrimaryPressed() {
                // Disabled before submitting so further taps cannot queue another request; only
                // the SET_PIN cancel path turns it back on.
                mKeyboard.getPrimaryButton().setEnabled(false);
                changePin(mPincodeWidget.getInput());
            }

            @Override
            public void onSecondaryPressed() {
                // Delete works from the back: it uses the repeat field while that field has any
                // characters, and otherwise the first field.
                NumericInputEditText inputWidget = getInputForDelete();
                inputWidget.delete();
                inputWidget.requestFocus();
            }

            @Override
            public void onSecondaryLongPressed() {
                resetAllInput();
            }

            @Override
            public void onNumericPressed(int i, String val, String letters) {
                // Digits go to the first field until it is valid and then to the repeat field, so
                // the digit after a complete first PIN is the first digit of the repeat.
                getWidgetForInput().appendValue(String.valueOf(i));
                getWidgetForInput().requestFocus();
            }

            @Override
            public void onNumericLongPressed(int i, String val, String letters) {

            }
        });

        mPincodeWidget = (NumericInputEditText) findViewById(R.id.pincodeWidget);
        mPincodeWidget.setOnInputChangedListener(new NumericInputEditText.OnInputChangedListener() {
            @Override
            public void inputChanged(String input) {
                // Only the first field's content is checked here. Digits reach the repeat field
                // only after the first field is valid, and delete empties the repeat field first,
                // so an empty first field means nothing is left to delete.
                boolean enable = input.length() > 0;
                mKeyboard.getSecondaryButton().setEnabled(enable);
            }
        });
        mPincodeRepeatWidget = (NumericInputEditText) findViewById(R.id.pincodeRepeatWidget);
        mPincodeRepeatWidget.setOnInputChangedListener(new NumericInputEditText.OnInputChangedListener() {
            @Override
            public void inputChanged(String input) {
                // Submit is enabled only when the repeat field is valid on its own and equals the
                // first field exactly, so a partial or mismatching repeat keeps it off.
                boolean repeatValid = false;
                if (mPincodeRepeatWidget.isInputValid()) {
                    repeatValid = mPincodeRepeatWidget.getInput().equals(mPincodeWidget.getInput());
                }

                mKeyboard.getPrimaryButton().setEnabled(repeatValid);
            }
        });
        changePinType = (ChangePinType) getArguments().getSerializable(DATA_CHANGE_PIN_TYPE);
        // Focus starts on whichever field the next digit will go to.
        getWidgetForInput().requestFocus();
    }

    private NumericInputEditText getWidgetForInput() {
        if (mPincodeWidget.isInputValid()) {
            return mPincodeRepeatWidget;
        }

        return mPincodeWidget;
    }

    private NumericInputEditText getInputForDelete() {
        if (!TextUtils.isEmpty(mPincodeRepeatWidget.getInput())) {
            return mPincodeRepeatWidget;
        }

        return mPincodeWidget;
    }

    private void resetAllInput() {
        mPincodeWidget.resetInput();
        mPincodeRepeatWidget.resetInput();
        getWidgetForInput().requestFocus();
    }

    private void changePin(String newPin) {
        // A second submit while a request is in flight is ignored; running() sets the flag and
        // stopped() in done() clears it.
        if (isRunning()) {
            return;
        }

        running();
        showProgressIndicator();
        if (changePinType.equals(ChangePinType.CHANGE_PIN)) {
            LoginService.changePin(new AbstractResponseListener<UserAndAgreement[]>(this) {
                @Override
                public void success(UserAndAgreement[] response) {
                    // The agreements returned by the change-PIN call are stored on the application
                    // before the host is notified.
                    getMobilbankApplication().setAgreements(response);
                    mCallback.onPinChanged();
                }

                @Override
                public void error(NetworkError error, UserAndAgreement[] response) {
                    super.error(error, response);
                    // Both fields are cleared so that the user must enter the new PIN twice again.
                    resetAllInput();
                }

                @Override
                public void done() {
                    // Clears the running flag so a later submit can proceed, and hides the
                    // progress indicator.
                    super.done();
                    stopped();
                    hideProgressIndicator();
                }
            }, getOldPin(), newPin);
        } else if (changePinType.equals(ChangePinType.SET_PIN)) {
            LoginService.setPin(new AbstractTransactionResponseListener(this) {
                @Override
                public void success(StatusMessage response) {
                    mCallback.onPinChanged();
                }

                @Override
                public void cancel() {
                    // The fields are not reset on cancel, so turning the submit key back on lets
                    // the user resubmit without retyping.
                    mKeyboard.getPrimaryButton().setEnabled(true);
                    super.cancel();
                }

                @Override
                public void error(NetworkError error, StatusMessage response) {
                    super.error(error, response);
                    resetAllInput();
                }

                @Override
                public void done() {
                    super.done();
                    stopped();
                    hideProgressIndicator();
                }
            }, newPin);
        }
    }

    /**
     * Null in SET_PIN mode, because newInstance() stores no old PIN.
     */
    private String getOldPin() {
        return getArguments().getString(DATA_OLD_PASSWORD);
    }

    /**
     * Contract the host activity must implement to learn that the PIN was set or changed.
     */
    public interface Callback {
        void onPinChanged();
    }
}
