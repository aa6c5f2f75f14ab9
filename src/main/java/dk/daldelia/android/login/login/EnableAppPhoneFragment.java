/*
 * Collects the user's phone number as a country code plus up to twelve digits on the on-screen
 * NumericKeyboard, then asks the login service to verify it and send an OTP SMS. On success the
 * host activity gets the full number through onPhoneNumberVerified. Each digit goes to whichever
 * of the two fields has focus. The country code field is emptied when it gains focus, and when it
 * loses focus it is rebuilt with a "+" and without leading zeros, or set back to the bank's
 * default. The number is sent with the primary key or automatically at twelve digits. The host
 * activity must implement Callback.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.LoginService;

/** Fragment to enter the phone number for the new users. */
public class EnableAppPhoneFragment extends AbstractTaskFragment {
    private static final String TAG = EnableAppPhoneFragment.class.getSimpleName();
    // the max length of the phone number without the country code
    private static final int PHONE_NUMBER_LENGTH  = 12;
    // the max length of the country code while it is being entered
    private static final int COUNTRYCODE_MAX_LENGTH  = 3;
    // regular expression to remove leading zeros
    private static final String REQEXP_LEADING_ZEROS  = "^0*";

    public interface Callback {
        void onPhoneNumberVerified(String phoneNumber);

        void onSelectAgreement();
    }

    private String mDefaultPhoneNumberCountryCode;
    private String mPhoneNumber;
    private EditText mPhoneFormattedEditText;
    private EditText mCountryCodeFormattedEditText;

    private TextView mPhoneDescription;

    private Callback mCallback;

    private Button mSelectAgreementButton;

    View[] mButtons;
    private NumericKeyboard mKeyboard;

    public static EnableAppPhoneFragment newInstance() {
        EnableAppPhoneFragment fragment = new EnableAppPhoneFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement Callback.
        this.mCallback = (EnableAppPhoneFragment.Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.enable_app_phone_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupPhoneNumberView();
    }

    protected void setupPhoneNumberView() {
        mPhoneNumber = "";

        mKeyboard = findViewById(R.id.numericKeyboard);
        mKeyboard.getPrimaryButton().setText(R.string.app_next_action);
        mKeyboard.getSecondaryButton().setText(R.string.app_delete_action);
        mKeyboard.setVisibility(View.VISIBLE);
        mButtons = new View[]{mKeyboard};
        // Called while mPhoneNumber is empty, so both the next and the delete key start disabled.
        updateButtonState();

        mPhoneDescription = findViewById(R.id.phoneDescription);
        mPhoneDescription.setText(R.string.login_enableApp_phone_description_label);

        mSelectAgreementButton = findViewById(R.id.selectAgreement);
        mSelectAgreementButton.setText(R.string.agreements_changeAgreement_label);
        UserAndAgreement[] userAndAgreements =
            MobilebankApplication.getMobilbankApplication().getAgreements();

        // The agreement switch is offered only when the user has more than one agreement; with
        // null or one agreement the button is removed from layout.
        if (userAndAgreements != null && userAndAgreements.length > 1) {
            mSelectAgreementButton.setVisibility(View.VISIBLE);
            mSelectAgreementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.onSelectAgreement();
                }
            });
        } else {
            mSelectAgreementButton.setVisibility(View.GONE);
        }
        // The configured country code gets a "+" prefix, so a value of 45 becomes "+45".
        mDefaultPhoneNumberCountryCode = "+" + this.getBankConfiguration().getMsisdnCountryCode();
        mCountryCodeFormattedEditText = findViewById(R.id.countryCodeFormatted);
        mCountryCodeFormattedEditText.setHintTextColor(getResources().getColorStateList(dk.daldelia.android.R.drawable.numeric_input_hint_color));
        mCountryCodeFormattedEditText.setTypeface(Typeface.MONOSPACE);
        mCountryCodeFormattedEditText.setInputType(InputType.TYPE_NULL);
        // default country code from the bank configuration
        mCountryCodeFormattedEditText.setText(mDefaultPhoneNumberCountryCode);

        mCountryCodeFormattedEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Clearing on focus means digits typed into the country code field replace the
                // shown code instead of appending to it.
                if(hasFocus) {
                    // countrycode field in focus and clear
                    mCountryCodeFormattedEditText.setText("");
                } else {
                    if (mCountryCodeFormattedEditText.getText().length() == 0) {
                        // nothing entered, insert the default country code
                        mCountryCodeFormattedEditText.setText(mDefaultPhoneNumberCountryCode);
                    } else {
                        // remove any leading zeros
                        String formattedCountryCode = "+" + mCountryCodeFormattedEditText.getText().toString().replaceFirst(REQEXP_LEADING_ZEROS, "");
                        // Example: typed "045" has its leading zero removed and becomes "+45". The
                        // "+" is added here because the field holds digits only while it has
                        // focus.
                        mCountryCodeFormattedEditText.setText(formattedCountryCode);
                    }
                }

            }
        });

        mPhoneFormattedEditText = findViewById(R.id.phoneFormatted);
        mPhoneFormattedEditText.setHintTextColor(getResources().getColorStateList(dk.daldelia.android.R.drawable.numeric_input_hint_color));
        mPhoneFormattedEditText.setTypeface(Typeface.MONOSPACE);
        mPhoneFormattedEditText.setInputType(InputType.TYPE_NULL);
        mPhoneFormattedEditText.requestFocus();

        mKeyboard.setListener(new NumericKeyboard.OnNumberPressedListener() {

            // Digits go to the phone number while its field has focus and to the country code
            // otherwise.
            private void add(int number) {

                // check what input field is in focus
                if (mPhoneFormattedEditText.isFocused()) {
                    // this is the phone number field that is in focus
                    if (mPhoneNumber.length() < PHONE_NUMBER_LENGTH) {
                        mPhoneNumber = mPhoneNumber + Integer.toString(number);

                        mPhoneFormattedEditText.setText(mPhoneNumber);

                        updateButtonState();

                        // Auto-submits once the twelfth digit is entered.
                        if (mPhoneNumber.length() == PHONE_NUMBER_LENGTH) {
                            confirmPhoneNumber();
                        }
                    }
                } else {
                    // this is the countrycode field that is in focus
                    String code = mCountryCodeFormattedEditText.getText().toString();
                    // Caps the code at three digits. For example, "45" plus 1 gives "451", and
                    // focus then moves to the phone field, which formats the code to "+451".
                    if (code.length() < COUNTRYCODE_MAX_LENGTH) {
                        code = code + Integer.toString(number);
                        mCountryCodeFormattedEditText.setText(code);
                        if (code.length() == COUNTRYCODE_MAX_LENGTH) {
                            // max length reached, move focus to the phone number field
                            mPhoneFormattedEditText.requestFocus();
                        }
                    }
                }
            }

            private void delete() {
                // Edits only the phone number, even when the country code field has focus. It
                // relies on the delete key being disabled while mPhoneNumber is empty, because
                // substring would throw.
                mPhoneNumber = mPhoneNumber.substring(0, mPhoneNumber.length() - 1);

                mPhoneFormattedEditText.setText(mPhoneNumber);

                updateButtonState();
            }

            private void deleteAll() {
                // A long press clears only the phone number; the country code is kept.
                reset();
            }

            @Override
            public void onNumericPressed(int code, String value, String valueAlt) {
                add(code);
            }

            @Override
            public void onSecondaryPressed() {
                delete();
            }

            @Override
            public void onSecondaryLongPressed() {
                deleteAll();
            }

            @Override
            public void onPrimaryPressed() {
                // next
                confirmPhoneNumber();
            }

            @Override
            public void onNumericLongPressed(int code, String value, String valueAlt) {
            }
        });
    }

    /**
     * Clears the entered phone number.
     */
    private void reset() {
        // Leaves the country code untouched and moves focus back to the phone number field.
        mPhoneNumber = "";
        mPhoneFormattedEditText.setText("");
        updateButtonState();
        mPhoneFormattedEditText.requestFocus();
    }

    private void updateButtonState() {
        mKeyboard.getSecondaryButton().setEnabled(mPhoneNumber.length() > 0);
        // The next key is enabled as soon as one digit is entered, so numbers shorter than twelve
        // digits can be submitted.
        mKeyboard.getPrimaryButton().setEnabled(mPhoneNumber.length() > 0);
    }

    private void confirmPhoneNumber() {
        // Prevents a repeated submission; the key is enabled again in verifyPhoneNumber's done.
        mKeyboard.getPrimaryButton().setEnabled(false);
        // leaving the country code field formats it (or restores the default)
        mPhoneFormattedEditText.requestFocus();
        // concat the countrycode and the phone number
        String fullPhoneNumber = mCountryCodeFormattedEditText.getText().toString() + mPhoneNumber;
        // Example: "+45" plus "12345678" is sent as "+4512345678".
        verifyPhoneNumber(fullPhoneNumber);
    }

    /**
     * Verifies the phone number by sending an OTP (SMS) to the user.
     */
    private void verifyPhoneNumber(final String phoneNumber) {
        // Ignores the request while a previous verification call is still in flight.
        if (isRunning()) {
            return;
        } else {
            running();
        }

        showProgressIndicator();


        LoginService.verifyPhoneNumberAndSendOtp(new AbstractResponseListener<Void>(this) {
            @Override
            public void success(Void result) {
                // The host gets the full number, including the country code, as it was sent to the
                // service.
                mCallback.onPhoneNumberVerified(phoneNumber);
            }

            @Override
            public void done() {
                super.done();

                stopAndHideProgressIndicator();
                // Enables the keys again after each attempt so the user can correct the number and
                // retry.
                updateButtonState();
            }
        }, phoneNumber, Build.MODEL);
    }
}
