/*
 * Login screen with two modes, chosen from the saved username preference. With no saved user, it
 * shows username and password fields and a login button. With a saved user, it hides those fields
 * and takes a four-digit pin through a numeric keyboard, then logs in with the saved username and
 * that pin. Both paths end in actionLogin, which disables the input views and calls
 * preparePinLogin. The buttons field and currentPinPostion carry state from input to loginFailed,
 * which clears the pin and re-enables those same views.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.R;

public class LoginFragmentDK extends AbstractLoginFragment {
    private static final String TAG = LoginFragmentDK.class.getSimpleName();
    /**
     * Set in onAttach from the activity, which must implement Callback or the cast fails.
     */
    protected Callback listener;

    TextView vUsername = null, vPassword = null;
    CheckBox vCheckboxRemember = null;

    public static LoginFragmentDK newInstance() {
        return new LoginFragmentDK();
    }

    //The following fields are used to create the login through numericKeyboard.
    private int currentPinPostion = 0;
    /**
     * Views that actionLogin disables and that loginFailed re-enables.
     */
    View[] buttons;
    /**
     * All four pin slots, kept so loginFailed can clear their text.
     */
    TextView[] pincodes;
    String username;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View layout = getView();
        vUsername = (TextView) layout.findViewById(R.id.username);
        vPassword = (TextView) layout.findViewById(R.id.password);
        TransformationMethod transformationMethod = vPassword.getTransformationMethod();
        // Any other transformation, including a subclass of PasswordTransformationMethod, is
        // replaced, so the password is always masked.
        if (transformationMethod == null || !transformationMethod.getClass().equals(PasswordTransformationMethod.class)) {
            vPassword.setTransformationMethod(new PasswordTransformationMethod());
        }

        // Input in the username field is capped at the SSN length from the bank configuration.
        vUsername.setFilters( new InputFilter[] {new InputFilter.LengthFilter( getBankConfiguration().getSSNLenght())});
        vCheckboxRemember = (CheckBox) layout.findViewById(R.id.checkBoxRememberMe);

        final View loginButton = layout.findViewById(R.id.loginButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionLogin(new View[]{v});
            }
        });

        // The default "" makes a missing preference count as no saved user.
        username = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, "");
        if(!TextUtils.isEmpty(username)){
            loginButton.setVisibility(View.GONE);
            setupPincodeView(layout, username);
            vCheckboxRemember.setChecked(true);
        } else{
            setValues();
            // In the username and password mode, only the login button is toggled on failure.
            buttons = new View[]{loginButton};
            vCheckboxRemember.setChecked(false);
        }

        // Looked up in both modes, because loginFailed clears these slots whichever mode is
        // active.
        pincodes = getPincodes();
    }

    private void setupPincodeView(final View layout, final String username) {
        //Hide normal login view;
        vUsername.setVisibility(View.GONE);
        vPassword.setVisibility(View.GONE);
        vCheckboxRemember.setVisibility(View.GONE);
        String customerName = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.customerName, null);
        TextView textv = (TextView) getView().findViewById(R.id.login_text_header);
        setupCustomerNameView(customerName, textv);
        final View pincodelayout = layout.findViewById(R.id.pincodeContainer);
        pincodelayout.setVisibility(View.VISIBLE);
        //Setup the pin input
        final TextView pin1 = (TextView) layout.findViewById(R.id.pin1);
        pin1.setEnabled(true);
        // TYPE_NULL stops the system keyboard, so digits arrive only through the NumericKeyboard
        // listener.
        pin1.setInputType(InputType.TYPE_NULL);
        pin1.requestFocus();
        //Setup the numericKeyboard
        final NumericKeyboard keyboard = (NumericKeyboard) layout.findViewById(R.id.numericKeyboard);
        keyboard.getSecondaryButton().setText(R.string.app_delete_action);
        keyboard.setVisibility(View.VISIBLE);
        // In pin mode the keyboard replaces the login button as the view that is disabled and
        // re-enabled.
        buttons = new View[]{keyboard};
        keyboard.setListener(new NumericKeyboard.OnNumberPressedListener() {
            final TextView[] inputViews = new TextView[]{pin1, (TextView) layout.findViewById(R.id.pin2), (TextView) layout.findViewById(R.id.pin3), (TextView) layout.findViewById(R.id.pin4)};
            // Holds the entered digits by slot. The views only show a mask, so the pin itself is
            // read from this array.
            final char[] chars = new char[inputViews.length];

            private void delete() {
                // Disables the empty slot that had focus before moving back. At position 0 there
                // is nothing to delete, so only the button states are refreshed.
                if (currentPinPostion > 0 && currentPinPostion < inputViews.length) {
                    inputViews[currentPinPostion].setEnabled(false);
                }

                if (currentPinPostion > 0) {
                    onPinDeletedExtraFunctionality(inputViews[currentPinPostion - 1], inputViews[currentPinPostion], currentPinPostion - 1);
                    currentPinPostion--;
                    inputViews[currentPinPostion].setText("");
                    inputViews[currentPinPostion].setEnabled(true);
                    inputViews[currentPinPostion].requestFocus();
                }
                enableButtons();
            }

            private void doLogin() {
                enableButtons();
                // For example, pressing 1, 9, 0 and 4 gives the pin "1904".
                String pinCode = new String(chars);
                // Uses the saved username from the preferences, not the hidden username field.
                actionLogin(username, pinCode, new View[]{keyboard});
            }

            private void enableButtons() {
                keyboard.getSecondaryButton().setEnabled(currentPinPostion > 0);
                //Primary is only enabled once all pin digits are entered
                keyboard.getPrimaryButton().setEnabled(!(currentPinPostion < inputViews.length));
            }

            @Override
            public void onSecondaryPressed() {
                delete();
            }

            @Override
            public void onPrimaryPressed() {
                doLogin();
            }

            @Override
            public void onNumericPressed(int number, String text, String text2) {
                if (currentPinPostion < inputViews.length) {
                    // Only the first character of the number's decimal text is stored.
                    chars[currentPinPostion] = String.valueOf(number).charAt(0);
                    // Each filled slot shows "." instead of the digit.
                    inputViews[currentPinPostion].setText(".");
                    inputViews[currentPinPostion].setEnabled(false);
                    // The hook runs only when a next slot exists.
                    if(currentPinPostion + 1 != inputViews.length) onPinPressedExtraFunctionality(inputViews[currentPinPostion + 1], inputViews[currentPinPostion], currentPinPostion + 1);
                    currentPinPostion++;
                }

                if (currentPinPostion < inputViews.length) {
                    inputViews[currentPinPostion].setInputType(InputType.TYPE_NULL);
                    inputViews[currentPinPostion].setEnabled(true);
                    inputViews[currentPinPostion].requestFocus();
                    enableButtons();
                } else {
                    // Filling the fourth slot logs in right away, without waiting for the primary
                    // button.
                    doLogin();
                }
            }


            @Override
            public void onSecondaryLongPressed() {
            }

            @Override
            public void onNumericLongPressed(int number, String s, String s2) {

            }
        });
    }

    /**
     * Empty hooks that subclasses can override to react as focus moves between pin slots.
     */
    protected void onPinDeletedExtraFunctionality(View next, View current, int pinPosition) {
    }

    protected void onPinPressedExtraFunctionality(View next, View current, int pinPosition) {
    }

    /**
     * With a non-empty name, the header shows it, and tapping it asks the activity to confirm
     * resetting the saved user. With an empty name the header keeps its text and is not clickable.
     */
    protected void setupCustomerNameView(String customerName, TextView textv) {
        if (!TextUtils.isEmpty(customerName)) {
            textv.setClickable(true);
            textv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.confirmResetUser();
                }
            });

            textv.setText(customerName);
        } else {
            textv.setClickable(false);
        }
    }


    void setValues() {
        // Test credentials are filled in only when the app's debuggable flag is set.
        boolean isDebug = (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebug) {
            vPassword.setText(getResources().getString(R.string.testuser_password));
            vUsername.setText(getResources().getString(R.string.testuser_username));
        }
    }

    /**
     * Starts the login process with the entered credentials and delegates to actionLogin(String, String, View[])
     */
    void actionLogin(View[] disableEnable) {
        String username = this.vUsername.getText().toString().trim();
        String password = this.vPassword.getText().toString().trim();
        // Storing the views here lets loginFailed re-enable the same ones.
        buttons = disableEnable;
        actionLogin(username, password, disableEnable);
    }

    void actionLogin(String username, String password, View[] disableEnable) {
        setEnabled(false, disableEnable);
        preparePinLogin(username, password);
    }

    /**
     * Sets all fields, which are involved in the login process to the given state.
     */
    void setEnabled(boolean enabled, View[] disableEnable) {
        // The username and password fields are toggled in both modes, even when hidden in pin
        // mode.
        vUsername.setEnabled(enabled);
        vPassword.setEnabled(enabled);
        for (View v : disableEnable) {
            v.setEnabled(enabled);
        }
    }

    private TextView[] getPincodes() {
        return new TextView[]{(TextView) getView().findViewById(R.id.pin1), (TextView) getView().findViewById(R.id.pin2), (TextView) getView().findViewById(R.id.pin3), (TextView) getView().findViewById(R.id.pin4)};
    }

    @Override
    void loginFailed() {
        for (TextView pin : pincodes) {
            pin.setText("");
        }
        // Resets input to the first slot. Old digits in chars are overwritten as the pin is
        // entered again.
        currentPinPostion = 0;
        cancelProgressDialog();
        setEnabled(true,buttons);
        for (View v : buttons) {
            // The keyboard's primary button stays disabled, because no digits are entered after
            // the reset.
            if (v instanceof NumericKeyboard) {
                ((NumericKeyboard) v).getPrimaryButton().setEnabled(false);
            }
        }
    }

    @Override
    boolean isRememberUser() {
        // In pin mode the box was checked and hidden, so this returns true.
        return vCheckboxRemember.isChecked();
    }

    @Override
    void resetRememberUser() {
        vCheckboxRemember.setChecked(false);
    }


    /**
     * Must be implemented by the hosting activity, which onAttach casts to this type.
     */
    interface Callback {

        void confirmResetUser();
    }
}
