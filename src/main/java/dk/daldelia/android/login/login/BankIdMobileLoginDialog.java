/*
 * Shows a login dialog displaying a merchant reference, with a cancel button. The host activity
 * must implement LoginDialogListener, which onAttach checks. The builder's neutral button gets a
 * no-op listener, and onStart replaces the button's click handling. From then on a tap closes the
 * dialog and reports loginCancelled only while userMayCancel is true; otherwise the tap is ignored
 * and the dialog stays open.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dk.daldelia.android.AbstractDialogFragment;
import dk.daldelia.android.login.R;

public class BankIdMobileLoginDialog extends AbstractDialogFragment {

    /**
     * Argument key for the reference string shown in the dialog.
     */
    private static final String DATA_MERCHANT_REFERENCE = BankIdMobileLoginDialog.class.getName() + ".DATA_MERCHANT_REFERENCE";

    /**
     * Defaults to true; the host can set it false through setUserMayCancel to make the cancel
     * button do nothing.
     */
    private boolean userMayCancel = true;
    private LoginDialogListener listener;

    public static BankIdMobileLoginDialog newInstance(String merchantReference) {
        BankIdMobileLoginDialog fragment = new BankIdMobileLoginDialog();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putString(DATA_MERCHANT_REFERENCE, merchantReference);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach with a clear message rather than with a ClassCastException on the cast
        // below.
        if (!(activity instanceof LoginDialogListener)) {
            throw new IllegalStateException("Activity must implement the LoginDialogListener interface");
        }

        listener = (LoginDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_bankid_mobile_login, null);
        TextView merchantReference = (TextView) layout.findViewById(R.id.merchantReference);
        merchantReference.setText(getArguments().getString(DATA_MERCHANT_REFERENCE));

        builder.setView(layout);
        // Click handling is replaced in onStart so the dialog only closes when cancelling is allowed
        builder.setNeutralButton(R.string.app_cancel_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setTitle(R.string.login_title);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // A listener set on the Button itself bypasses AlertDialog's automatic dismiss on click,
        // which is what lets the isUserMayCancel check keep the dialog open.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isUserMayCancel()) {
                    // Dismisses before notifying, so the listener runs with the dialog already
                    // closed.
                    dismiss();
                    listener.loginCancelled();
                }
            }
        });
    }

    public void setUserMayCancel(boolean userMayCancel) {
        this.userMayCancel = userMayCancel;
    }

    private boolean isUserMayCancel() {
        return this.userMayCancel;
    }

    public interface LoginDialogListener {
        void loginCancelled();
    }
}
