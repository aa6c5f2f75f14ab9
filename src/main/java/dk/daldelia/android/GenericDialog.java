/*
 * Builds an AlertDialog fragment whose whole content is carried in its arguments Bundle, so it can
 * be rebuilt from those arguments alone. Static factories fill the Bundle with either resource ids
 * or literal strings, a confirmation flag, optional button-text overrides and a request code.
 * onCreateDialog reads them back, preferring a non-empty string over its id counterpart. The host
 * context is captured in onAttach as the Callback, and each button click reports the stored
 * request code to it, so one host can tell several dialogs apart.
 */
package dk.daldelia.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

/**
 * The generic dialog
 */
public class GenericDialog extends AbstractDialogFragment {

    /**
     * Keys are prefixed with the class name so they cannot collide with other keys in the same
     * arguments. Id and string keys come in pairs, and onCreateDialog uses the string when it is
     * non-empty and the id otherwise.
     */
    private static final String DATA_TITLE = GenericDialog.class.getName() + ".TitleId";
    private static final String DATA_TEXT_ID = GenericDialog.class.getName() + ".TextId";

    private static final String DATA_TITLE_STRING = GenericDialog.class.getName() + ".TitleString";
    private static final String DATA_TEXT_STRING = GenericDialog.class.getName() + ".TextString";
    private static final String DATA_IS_CONFIRMATION = GenericDialog.class.getName() + ".ConfirmationId";
    private static final String DATA_ENABLE_DYNAMIC_BTNTEXT_ALERT = GenericDialog.class.getName() + ".AlertHandle";
    private static final String DATA_ENABLE_DYNAMIC_BTNTEXT_CONFIRMATION = GenericDialog.class.getName() + ".ConfirmationHandle";
    private static final String DATA_BTN_TEXT_ID = GenericDialog.class.getName() + ".BtnTextId";
    private static final String DATA_BTN_TEXT_STRING = GenericDialog.class.getName() + ".BtnTextString";
    private static final String DATA_BTN_NEGATIVE_TEXT_ID = GenericDialog.class.getName() + ".NegativeBtnTextId";
    private static final String DATA_NEGATIVE_BTN_TEXT_STRING = GenericDialog.class.getName() + ".NegativeBtnTextString";
    private static final String DATA_BTN_NEUTRAL_TEXT_ID = GenericDialog.class.getName() + ".NeutralBtnTextId";

    /**
     * Public so callers can read the request code back from the arguments; every factory stores
     * it, and each click handler passes it to the Callback.
     */
    public static final String DATA_REQUEST_CODE = GenericDialog.class.getName() + ".RequestCode";
    /**
     * Set in onAttach from the host context, and null until the fragment is attached.
     */
    protected Callback listener;

    /**
     * @return new instance of GenericDialog
     */
    public static GenericDialog newConfirmationInstance(int titleId, int textId, int requestCode) {
        // The dynamic-text flag is left unset, which Bundle.getBoolean reads as false, so the
        // buttons show the app's OK and cancel strings.
        Bundle args = new Bundle();
        args.putInt(DATA_TITLE, titleId);
        args.putInt(DATA_TEXT_ID, textId);
        args.putBoolean(DATA_IS_CONFIRMATION, true);
        args.putInt(DATA_REQUEST_CODE, requestCode);
        GenericDialog dialog = new GenericDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * These literal strings take precedence in onCreateDialog when they are non-empty; a null or
     * empty one falls back to the id key, which this factory does not store.
     */
    public static GenericDialog newConfirmationWithStringInstance(String title, String text, int requestCode) {
        Bundle args = new Bundle();
        args.putString(DATA_TITLE_STRING, title);
        args.putString(DATA_TEXT_STRING, text);
        args.putBoolean(DATA_IS_CONFIRMATION, true);
        args.putInt(DATA_REQUEST_CODE, requestCode);
        GenericDialog dialog = new GenericDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * With enabledDynamicBtnText true the positive button shows btnTextId; no negative id is
     * stored, so getInt returns 0 and the negative button keeps the cancel text.
     */
    public static GenericDialog newConfirmationInstance(int titleId, int textId, int requestCode, boolean enabledDynamicBtnText, int btnTextId) {
        Bundle args = new Bundle();
        args.putInt(DATA_TITLE, titleId);
        args.putInt(DATA_TEXT_ID, textId);
        args.putBoolean(DATA_IS_CONFIRMATION, true);
        args.putBoolean(DATA_ENABLE_DYNAMIC_BTNTEXT_CONFIRMATION, enabledDynamicBtnText);
        args.putInt(DATA_BTN_TEXT_ID, btnTextId);
        args.putInt(DATA_REQUEST_CODE, requestCode);
        GenericDialog dialog = new GenericDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The negative id is used only when enabledDynamicBtnText is true and the id is non-zero, e.g.
     * passing 0 keeps the cancel text.
     */
    public static GenericDialog newConfirmationInstance(int titleId, int textId, int requestCode, boolean enabledDynamicBtnText, int btnTextId, int negativeBtnText) {
        Bundle args = new Bundle();
        args.putInt(DATA_TITLE, titleId);
        args.putInt(DATA_TEXT_ID, textId);
        args.putBoolean(DATA_IS_CONFIRMATION, true);
        args.putBoolean(DATA_ENABLE_DYNAMIC_BTNTEXT_CONFIRMATION, enabledDynamicBtnText);
        args.putInt(DATA_BTN_TEXT_ID, btnTextId);
        args.putInt(DATA_BTN_NEGATIVE_TEXT_ID, negativeBtnText);
        args.putInt(DATA_REQUEST_CODE, requestCode);
        GenericDialog dialog = new GenericDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static GenericDialog newConfirmationInstance(String titleString, String textString, int requestCode, boolean enabledDynamicBtnText, int btnTextId, int negativeBtnText) {
        Bundle args = new Bundle();
        args.putString(DATA_TITLE_STRING, titleString);
        args.putString(DATA_TEXT_STRING, textString);
        args.putBoolean(DATA_IS_CONFIRMATION, true);
        args.putBoolean(DATA_ENABLE_DYNAMIC_BTNTEXT_CONFIRMATION, enabledDynamicBtnText);
        args.putInt(DATA_BTN_TEXT_ID, btnTextId);
        args.putInt(DATA_BTN_NEGATIVE_TEXT_ID, negativeBtnText);
        args.putInt(DATA_REQUEST_CODE, requestCode);
        GenericDialog dialog = new GenericDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * This is the only factory that stores a neutral-button id; onCreateDialog adds the neutral
     * button whenever that id is non-zero, whatever the dynamic-text flag says.
     */
    public static GenericDialog newConfirmationInstance(String titleString, String textString, int requestCode, boolean enabledDynamicBtnText, int btnTextId, int negativeBtnText, int neutralBtnText) {
        Bundle args = new Bundle();
        args.putString(DATA_TITLE_STRING, titleString);
        args.putString(DATA_TEXT_STRING, textString);
        args.putBoolean(DATA_IS_CONFIRMATION, true);
        args.putBoolean(DATA_ENABLE_DYNAMIC_BTNTEXT_CONFIRMATION, enabledDynamicBtnText);
        args.putInt(DATA_BTN_TEXT_ID, btnTextId);
        args.putInt(DATA_BTN_NEGATIVE_TEXT_ID, negativeBtnText);
        args.putInt(DATA_BTN_NEUTRAL_TEXT_ID, neutralBtnText);
        args.putInt(DATA_REQUEST_CODE, requestCode);
        GenericDialog dialog = new GenericDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Dynamic text is off and the button id is 0, so the single button reads the app's OK string.
     */
    static GenericDialog newAlertInstance(int titleId, int textId, int requestCode) {
        return newAlertInstance(titleId, textId, requestCode, false, 0);
    }

    static GenericDialog newAlertWithStringInstance(String title, String text, int requestCode) {
        // An empty button string with dynamic text off keeps the OK default.
        return newAlertWithStringInstance(title, text, requestCode, false, "");
    }

    /**
     * Alerts use their own dynamic-text key, separate from the confirmation one, and the
     * confirmation flag stored as false selects the single-button branch in onCreateDialog.
     */
    static GenericDialog newAlertInstance(int titleId, int textId, int requestCode, boolean enabledDynamicBtnText, int btnTextId) {
        Bundle args = new Bundle();
        args.putInt(DATA_TITLE, titleId);
        args.putInt(DATA_TEXT_ID, textId);
        args.putBoolean(DATA_IS_CONFIRMATION, false);
        args.putBoolean(DATA_ENABLE_DYNAMIC_BTNTEXT_ALERT, enabledDynamicBtnText);
        args.putInt(DATA_BTN_TEXT_ID, btnTextId);
        args.putInt(DATA_REQUEST_CODE, requestCode);
        GenericDialog dialog = new GenericDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The btnTextId parameter holds literal button text and is stored under the string key; if it
     * is empty while dynamic text is on, onCreateDialog falls back to the id key.
     */
    static GenericDialog newAlertWithStringInstance(String title, String text, int requestCode, boolean enabledDynamicBtnText, String btnTextId) {
        Bundle args = new Bundle();
        args.putString(DATA_TITLE_STRING, title);
        args.putString(DATA_TEXT_STRING, text);
        args.putBoolean(DATA_IS_CONFIRMATION, false);
        args.putBoolean(DATA_ENABLE_DYNAMIC_BTNTEXT_ALERT, enabledDynamicBtnText);
        args.putString(DATA_BTN_TEXT_STRING, btnTextId);
        args.putInt(DATA_REQUEST_CODE, requestCode);
        GenericDialog dialog = new GenericDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement Callback; otherwise this cast throws ClassCastException
        // while the fragment attaches.
        listener = (Callback)context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Every value is re-read from getArguments when it is used, including inside the click
        // handlers, so the arguments must be set before the fragment is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // For the title a non-empty string wins, e.g. the id-only confirmation factory stores no
        // string, getString returns null, isEmpty is true and the title comes from titleId.
        if (!TextUtils.isEmpty(getArguments().getString(DATA_TITLE_STRING))) {
            builder.setTitle(getArguments().getString(DATA_TITLE_STRING));
        } else {
            builder.setTitle(getArguments().getInt(DATA_TITLE));
        }

        if (!TextUtils.isEmpty(getArguments().getString(DATA_TEXT_STRING))) {
            builder.setMessage(getArguments().getString(DATA_TEXT_STRING));
        } else {
            builder.setMessage(getArguments().getInt(DATA_TEXT_ID));
        }

        if (getArguments().getBoolean(DATA_IS_CONFIRMATION)) {
            // The negative text starts as the app's cancel string and is replaced only in dynamic
            // mode: first by a non-empty negative string, else by the negative id if it is
            // non-zero.
            String negativeButtonText = getString(R.string.app_cancel_action);
            if (getArguments().getBoolean(DATA_ENABLE_DYNAMIC_BTNTEXT_CONFIRMATION)) {
                if (!TextUtils.isEmpty(getArguments().getString(DATA_NEGATIVE_BTN_TEXT_STRING))) {
                    negativeButtonText = getArguments().getString(DATA_NEGATIVE_BTN_TEXT_STRING);
                } else if (getArguments().getInt(DATA_BTN_NEGATIVE_TEXT_ID) != 0) {
                    negativeButtonText = getResources().getString(getArguments().getInt(DATA_BTN_NEGATIVE_TEXT_ID));
                }
            }
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.questionCancelled(getArguments().getInt(DATA_REQUEST_CODE));
                }
            });

            String positiveButtonText = getString(R.string.app_ok_action);
            if (getArguments().getBoolean(DATA_ENABLE_DYNAMIC_BTNTEXT_CONFIRMATION)) {
                // In dynamic mode a non-empty button string wins; otherwise the id is resolved
                // through getResources, so a valid non-zero resource id is required here.
                positiveButtonText = TextUtils.isEmpty(getArguments().getString(DATA_BTN_TEXT_STRING)) ? getResources().getString(getArguments().getInt(DATA_BTN_TEXT_ID)) : getArguments().getString(DATA_BTN_TEXT_STRING);
            }
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.questionOk(getArguments().getInt(DATA_REQUEST_CODE));
                }
            });

            // getInt returns 0 for an absent key, so only dialogs given a neutral id get this
            // button.
            if (getArguments().getInt(DATA_BTN_NEUTRAL_TEXT_ID) != 0) {
                builder.setNeutralButton(getResources().getString(getArguments().getInt(DATA_BTN_NEUTRAL_TEXT_ID)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.questionNeutral(getArguments().getInt(DATA_REQUEST_CODE));
                    }
                });
            }
        } else {
            // The single positive button uses the alert-specific dynamic flag but shares its
            // button text keys with confirmations.
            String positiveButtonText = getString(R.string.app_ok_action);
            if (getArguments().getBoolean(DATA_ENABLE_DYNAMIC_BTNTEXT_ALERT)) {
                positiveButtonText = TextUtils.isEmpty(getArguments().getString(DATA_BTN_TEXT_STRING)) ? getResources().getString(getArguments().getInt(DATA_BTN_TEXT_ID)) : getArguments().getString(DATA_BTN_TEXT_STRING);
            }
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.alertOk(getArguments().getInt(DATA_REQUEST_CODE));
                }
            });
        }
        return builder.create();
    }

    /**
     * The host context implements this; the three question methods come from confirmation buttons
     * and alertOk from the alert's only button, each with the factory's request code.
     */
    public interface Callback {

        void questionOk(int requestCode);

        void questionNeutral(int requestCode);

        void questionCancelled(int requestCode);

        void alertOk(int requestCode);

    }
}
