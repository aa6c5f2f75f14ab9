/*
 * Dialog with a "don't show again" checkbox, shown before a meeting URL is opened. Each toggle of
 * the checkbox immediately writes the hideWebexUserInfo preference, which the widget reads before
 * deciding to show this dialog. OK passes the request code stored in the arguments to the
 * listener's questionOk.
 */
package dk.daldelia.android.videomeeting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.messagethread.R;

public class WebexUserInfoDialogFragment extends GenericDialog{
    private static final String TAG = WebexUserInfoDialogFragment.class.getSimpleName();
    /**
     * The request code goes into the fragment arguments, so it is still available after the dialog
     * is recreated.
     */
    public static GenericDialog newInstance(int requestCode) {
        Bundle args = new Bundle();
        args.putInt(DATA_REQUEST_CODE, requestCode);
        GenericDialog fragment = new WebexUserInfoDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        builder.setTitle(R.string.videomeeting_widget_alert_title);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.videomeeting_alert_username, null);
        builder.setView(dialogView);
        CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.dontShowCheckbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // The preference is saved on every toggle, not on OK, so the choice sticks even if
                // the dialog is dismissed.
                PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                    @Override
                    public void edit(SharedPreferences.Editor editor) {
                        editor.putBoolean(PreferenceUtils.PreferenceKeys.hideWebexUserInfo.name(), isChecked);
                        Log.d(TAG, "Edit pref: " + isChecked);
                    }
                });
            }
        });

        // Set up the buttons
        builder.setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a positive button is set, so dismissing the dialog does not reach
                // questionOk and no meeting is launched.
                listener.questionOk(getArguments().getInt(GenericDialog.DATA_REQUEST_CODE));
            }
        });
        return builder.create();
    }
}
