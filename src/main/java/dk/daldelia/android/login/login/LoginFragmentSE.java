/*
 * Swedish login screen where the user enters a personal number on a numeric keyboard into an input
 * widget. When a username is saved, the widget shows it masked and the digit keys are disabled, so
 * only the primary button can start a login, using the saved value. Otherwise, the primary button
 * logs in with whatever the widget holds. The widget's change listener keeps the primary button
 * enabled only while input is valid, and keeps delete enabled only while input is non-empty.
 */
package dk.daldelia.android.login.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.R;
import dk.daldelia.android.ui.AbstractNumericInputWidget;

public class LoginFragmentSE extends AbstractLoginFragmentSE {

    public static LoginFragmentSE getInstance() {
        return new LoginFragmentSE();
    }

    /**
     * Shown in place of the characters after the first eight of a saved username.
     */
    private static final String DOTS = "****"; // Replace last SSN numbers with these

    CheckBox mRememberMe = null;
    ScrollView mScrollView = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View layout = getView();

        mRememberMe = (CheckBox) layout.findViewById(R.id.checkBoxRememberMe);

        final AbstractNumericInputWidget ssnWidget = (AbstractNumericInputWidget) layout.findViewById(R.id.ssnWidget);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        final NumericKeyboard keyboard = (NumericKeyboard) layout.findViewById(R.id.numericKeyboard);
        keyboard.getSecondaryButton().setText(R.string.app_delete_action);
        keyboard.getSecondaryButton().setEnabled(false);
        // Both action buttons start disabled until the input listener finds input to act on.
        keyboard.getPrimaryButton().setEnabled(false);
        keyboard.setVisibility(View.VISIBLE);

        ssnWidget.setOnInputChangedListener(new AbstractNumericInputWidget.OnInputChangedListener() {
            @Override
            public void inputChanged(String value) {
                boolean inputValid = ssnWidget.isInputValid();
                keyboard.getPrimaryButton().setEnabled(ssnWidget.isInputValid());
                keyboard.getSecondaryButton().setEnabled(value.length() > 0);

                // With accessibility on, valid input scrolls the view to the bottom so the login
                // controls come into view.
                if (inputValid && AccessibilityHelper.isAccessibilityEnabled(getContext())) {
                    mScrollView.smoothScrollTo(0, mScrollView.getHeight());
                }
            }
        });

        String username = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, "");
        if (!TextUtils.isEmpty(username)) {
            keyboard.setListener(new AbstractKeyboardListener(ssnWidget) {
                @Override
                public void onPrimaryPressed() {
                    // Logs in with the saved username, not the masked text shown in the widget.
                    startLogin(username);
                }
            });

            String customerName = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.customerName, null);
            final TextView textView = (TextView) findViewById(R.id.username);
            textView.setText(customerName);
            // Needs a saved username of at least 8 characters. For example, "123456789012" is
            // shown as "12345678****".
            ssnWidget.setValue(username.substring(0, 8) + DOTS);
            keyboard.getSecondaryButton().setEnabled(false);
            // Digit keys are disabled, so the masked value cannot be edited.
            keyboard.enableNumericKeys(false);
            mRememberMe.setChecked(true);
            // The box stays checked, so isRememberUser returns true in this mode. INVISIBLE hides
            // it while keeping its space in the layout.
            mRememberMe.setVisibility(View.INVISIBLE);

        } else {

            keyboard.setListener(new AbstractKeyboardListener(ssnWidget) {
                @Override
                public void onPrimaryPressed() {
                    startLogin(ssnWidget.getInput());
                }

            });
        }
    }


    @Override
    boolean isRememberUser() {
        // Returns false before onActivityCreated has found the checkbox.
        return mRememberMe != null && mRememberMe.isChecked();
    }

    @Override
    void resetRememberUser() {
        mRememberMe.setChecked(false);
    }

}
