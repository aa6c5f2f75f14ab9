package dk.daldelia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Asks the customer to approve the transaction in the BankID app on the mobile. The sign worker
 * polls the bank for the result meanwhile; the dialog only offers to cancel.
 */
public class BankIdMobileSignDialog extends AbstractSigningFragment {

    public static BankIdMobileSignDialog newInstance() {
        BankIdMobileSignDialog f = new BankIdMobileSignDialog();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sign_bankidmobile_dialog_title);
        builder.setMessage(R.string.sign_bankidmobile_dialog_label);
        // Replaced in onStart, so a click while cancelling is not allowed keeps the dialog open.
        builder.setNeutralButton(R.string.app_cancel_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Button cancelButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCancable()) {
                    dismiss();
                    listener.otpCancelled();
                }
            }
        });
    }

    @Override
    public void otpReadyforInput() {
        // Nothing to enter: the approval happens in the BankID app.
    }
}
