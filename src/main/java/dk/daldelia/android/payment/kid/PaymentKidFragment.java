/*
 * Lets the user key in a numeric reference of up to 25 digits and reports each change, and the
 * final choice, to the host activity through Callback. Input comes from an on-screen numeric
 * keyboard, a delete button, and copy and paste on the number view. All of these edit one
 * StringBuilder, and every edit then goes through notifyDataSetChanged. That method checks the
 * length, enables or disables the two action buttons, redraws the number and status text, and
 * calls onKidChanged. The enabled flag lives in the fragment arguments so it survives recreation,
 * and the views exist only after onActivityCreated.
 */
package dk.daldelia.android.payment.kid;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.ui.TextViewWithCopyPaste;

public class PaymentKidFragment extends AbstractTaskFragment {
    /**
     * Both keys carry the full class name as a prefix, to keep them apart from other keys in the
     * same bundle.
     */
    private static final String DATA_KID = PaymentKidFragment.class.getName() + ".Kid";
    private static final String DATA_ENABLED = PaymentKidFragment.class.getName() + ".Enabled";
    /**
     * Single buffer for the entered digits; the listeners edit it in place, while setKid and
     * onActivityCreated replace it with a new builder.
     */
    private StringBuilder kid = new StringBuilder();
    private NumericKeyboard keyboard;
    private TextViewWithCopyPaste number;
    private TextView status;
    private Callback callback;

    public static PaymentKidFragment newInstance(boolean enabled, final String kid) {
        PaymentKidFragment frag = new PaymentKidFragment();
        final Bundle args = new Bundle();
        // A null kid is stored as an empty string, so onActivityCreated can wrap the argument in a
        // StringBuilder without a null check.
        args.putString(DATA_KID, kid != null ? kid : "");
        args.putBoolean(DATA_ENABLED, enabled);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback; otherwise this cast throws ClassCastException
        // on attach.
        this.callback = (Callback) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_number, null);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts from the argument value, then prefers a non-empty saved value; because nothing is
        // saved for an empty kid, an emptied field comes back with the argument value after
        // recreation.
        kid = new StringBuilder(getArguments().getString(DATA_KID));
        if (savedInstanceState != null) {
            final String newKid = savedInstanceState.getString(DATA_KID);
            if (!TextUtils.isEmpty(newKid)) {
                kid = new StringBuilder(newKid);
            }
        }

        this.number = getView().findViewById(R.id.number);
        number.setOnInnerTextChangedListener(mOnInnerTextChangedListener);

        // A long press on the number view then opens the copy and paste menu built in
        // onCreateContextMenu.
        registerForContextMenu(this.number);

        this.status = getView().findViewById(R.id.statusText);

        this.keyboard = getView().findViewById(R.id.numericKeyboard);
        this.keyboard.setListener(new NumericPadListener());
        // Presses on the primary (next) button map to onKidSelected with isNext true, and presses
        // on the secondary (OK) button map to false.
        this.keyboard.getSecondaryButton().setVisibility(View.VISIBLE);
        this.keyboard.getPrimaryButton().setText(R.string.app_next_action);
        this.keyboard.getSecondaryButton().setText(R.string.app_ok_action);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the last digit; a tap on an empty kid does nothing and sends no change
                // callback.
                if (kid.length() != 0) {
                    kid.deleteCharAt(kid.length() - 1);
                    notifyDataSetChanged();
                }
            }
        });

        getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clears all digits. Returning false leaves the long press unconsumed, so the
                // framework can still deliver the tap afterwards, which then finds kid empty and
                // does nothing.
                kid.delete(0, kid.length());
                notifyDataSetChanged();
                return false;
            }
        });

        // Runs before notifyDataSetChanged, which then sets the status text to the kid, the
        // placeholder or the unavailable label.
        setEditTextEnabled(isEditTextEnabled());
        notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (kid != null && !TextUtils.isEmpty(kid.toString())) {
            outState.putString(DATA_KID, this.kid.toString());
        }
    }

    @Override
    public void onDestroy() {
        if (this.number != null) {
            unregisterForContextMenu(this.number);
        }
        sObjectWithCopyPaste = null;
        super.onDestroy();
    }

    /**
     * Must run after onActivityCreated, because notifyDataSetChanged uses the keyboard, number and
     * status views set there; a null kid becomes empty.
     */
    public void setKid(final String kid) {
        this.kid = new StringBuilder(kid != null ? kid : "");
        notifyDataSetChanged();
    }

    /**
     * Stores the flag in the arguments even before the view exists, so later reads see the latest
     * value; only with a view does it also toggle the digit keys and reset the status text.
     */
    void setEditTextEnabled(boolean enabled) {
        if (getView() != null) {
            this.keyboard.enableNumericKeys(enabled);
            this.status.setText(enabled ? R.string.payment_kid_placeholder : R.string.payment_kid_unavailable_label);
        }
        getArguments().putBoolean(DATA_ENABLED, enabled);
    }

    private boolean isEditTextEnabled() {
        return getArguments().getBoolean(DATA_ENABLED);
    }

    private void notifyDataSetChanged() {
        // A kid is accepted when empty or 2 to 25 characters long: lengths 0 and 12 are valid,
        // while length 1 disables both action buttons and reports validKid false.
        final boolean validKid = (this.kid.length() == 0) || (this.kid.length() >= 2 && this.kid.length() <= 25);
        this.keyboard.getPrimaryButton().setEnabled(validKid);
        this.keyboard.getSecondaryButton().setEnabled(validKid);
        final String inner = kid.toString();
        this.number.updateInnerText(inner);
        this.number.updateTextView();

        // The host hears about every change, including invalid lengths, together with the validity
        // flag.
        this.callback.onKidChanged(kid.toString(), validKid);

        this.status.setText(!isEditTextEnabled() ? getString(R.string.payment_kid_unavailable_label)
                : kid.length() == 0 ? getString(R.string.payment_kid_placeholder) : kid.toString());
    }

    private final TextViewWithCopyPaste.OnInnerTextChangedListener mOnInnerTextChangedListener = new TextViewWithCopyPaste.OnInnerTextChangedListener() {
        @Override
        public void textChanged(String inner) {
            // Cuts incoming text to getMaxLength; for example, a 30-character paste keeps its
            // first 25 characters.
            if(inner.length() > getMaxLength()){
                inner = inner.substring(0, getMaxLength());
            }

            kid.delete(0, kid.length());
            kid.append(inner);
            notifyDataSetChanged();

        }

        @Override
        public void textPasted(String copiedText) {
            //Do nothing
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Remembers which view opened the menu, so onContextItemSelected handles items only for
        // this fragment's number view.
        sObjectWithCopyPaste = number; //save the current object
        menu.add(Menu.FIRST, R.id.action_copy, Menu.NONE, R.string.app_copy_action);
        menu.add(Menu.FIRST, R.id.action_paste, Menu.NONE, R.string.app_paste_action);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Matches the remembered view by hashCode; any other view, or none, falls through to the
        // default handling.
        if (sObjectWithCopyPaste != null && number != null
                && sObjectWithCopyPaste.hashCode() == number.hashCode()) {
            if (number != null)
                return number.handleAction(item.getItemId());
        }
        return super.onContextItemSelected(item);
    }

    private int getMaxLength() {
        return 25;
    }

    private class NumericPadListener implements NumericKeyboard.OnNumberPressedListener {
        @Override
        public void onNumericPressed(int number, String numbers, String digitChars) {
            // At 25 digits, further keypresses are ignored without any change callback.
            if (kid.length() >= 25) {
                return;
            }
            kid.append(number);
            notifyDataSetChanged();
        }

        @Override
        public void onNumericLongPressed(int number, String numbers, String digitChars) {

        }

        @Override
        public void onPrimaryPressed() {
            // Sends the current kid as it stands; notifyDataSetChanged keeps this button disabled
            // while the length is invalid.
            callback.onKidSelected(kid.toString(), true);
        }

        @Override
        public void onSecondaryPressed() {
            callback.onKidSelected(kid.toString(), false);
        }

        @Override
        public void onSecondaryLongPressed() {
        }
    }

    interface Callback {
        void onKidSelected(String kid, boolean isNext);

        void onKidChanged(String kid, boolean validKid);
    }
}
