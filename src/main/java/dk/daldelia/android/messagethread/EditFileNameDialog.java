/*
 * Shows a one-line field holding the file's current name and, on OK, passes the file's Uri and the
 * trimmed new name to the hosting activity through EditFileNameListener. newInstance stores both
 * values in the fragment's arguments, and onCreateDialog and the OK handler read them from there.
 * Cancel only closes the dialog, and the activity hears nothing.
 */
package dk.daldelia.android.messagethread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

/**
 * Lets the user rename a file before it is sent. The new name goes to the activity, which must
 * implement EditFileNameListener.
 */
public class EditFileNameDialog extends DialogFragment {
    /**
     * Both keys start with the class name, so they cannot clash with other keys in the same
     * arguments bundle.
     */
    private static final String DATA_FILE_URI = EditFileNameDialog.class.getName() + ".DATA_FILE_URI";
    private static final String DATA_FILE_NAME = EditFileNameDialog.class.getName() + ".DATA_FILE_NAME";

    public interface EditFileNameListener {
        void onFinishedEditFileName(Uri fileUri, String fileName);
    }

    /**
     * Make the dialog through this method, since onCreateDialog and the OK handler read only the
     * arguments it sets.
     */
    public static EditFileNameDialog newInstance(Uri fileUri, String fileName) {
        EditFileNameDialog dialog = new EditFileNameDialog();
        Bundle args = new Bundle();
        args.putParcelable(DATA_FILE_URI, fileUri);
        args.putString(DATA_FILE_NAME, fileName);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText fileName = new EditText(getActivity());
        // With an id, the field's own saved state can bring back typed text when the dialog is
        // recreated.
        fileName.setId(R.id.editFileName);
        fileName.setSingleLine();
        fileName.setText(getArguments().getString(DATA_FILE_NAME));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.communication_attachment_rename_title)
                .setView(fileName)
                .setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
                    // The activity is cast to the listener at click time, so one that does not
                    // implement it throws ClassCastException here; " a.pdf " arrives as "a.pdf",
                    // and an all-space entry arrives as an empty name.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((EditFileNameListener) getActivity()).onFinishedEditFileName(
                                (Uri) getArguments().getParcelable(DATA_FILE_URI), fileName.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.app_cancel_action, null)
                .create();
    }
}
