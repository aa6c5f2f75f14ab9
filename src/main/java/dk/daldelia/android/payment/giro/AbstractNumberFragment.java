/*
 * Collects a digit string through an on-screen numeric keyboard and displays it with a secondary
 * line and a validation message, while subclasses supply the length limit, the validation, the
 * error text and the text placed around the value. Input reaches the shared StringBuilder mValue
 * by three paths: keyboard digits, the delete button, and text changed through the
 * EditTextWithCopyPaste. Each path ends in innerChange, which redraws every view and then reports
 * the value to onChange. The starting value and the secondary prefix come from arguments built by
 * addExtras or from saved state. Views are bound in onActivityCreated, so innerChange must not run
 * before that.
 */
package dk.daldelia.android.payment.giro;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.ui.EditTextWithCopyPaste;

public abstract class AbstractNumberFragment extends AbstractTaskFragment
{

    /**
     * Hook that does nothing here; innerChange calls it with the current value only when the value
     * is valid and this fragment is a GiroReceiverAccountFragment.
     */
    protected void showValidMessage(String value) {

    }


    /**
     * Connects NumericKeyboard events to this fragment. Digits are appended with no length check
     * here, because innerChange disables the numeric keys once the value reaches getMaxLength.
     */
    private class NumericPadListener implements NumericKeyboard.OnNumberPressedListener
    {

        @Override
        public void onNumericPressed(int number, String value1, String value2)
        {
            // Appends the pressed digit, so pressing 4 on "12" gives "124", then redraws.
            mValue.append(number);
            innerChange();
        }

        @Override
        public void onPrimaryPressed()
        {
            // The primary button is labelled with the next action in onActivityCreated, and the
            // press is forwarded to the subclass hook.
            AbstractNumberFragment.this.onPrimaryPressed();
        }

        @Override
        public void onSecondaryPressed()
        {
            // The secondary button is labelled with the OK action, and the press is forwarded to
            // the subclass hook.
            AbstractNumberFragment.this.onSecondaryPressed();
        }

        @Override
        public void onSecondaryLongPressed()
        {
            // Do nothing
        }

        /**
         * Is used when the specific key is being pressed for a long time
         */
        @Override
        public void onNumericLongPressed(int number, String value1, String value2)
        {

            // A long press appends the digit once, just as a short press does.
            mValue.append(number);

            innerChange();

        }

    }

    protected abstract String getPreSplit(String value);

    protected abstract String getPostSplit(String value);

    protected abstract int getMaxLength();

    protected abstract boolean isValid(String value);

    protected abstract String getErrorMessage(String value);

    protected abstract void onChange(String value);


    protected abstract void onPrimaryPressed();

    protected abstract void onSecondaryPressed();


    /**
     * Bundle keys are prefixed with the class name so they do not clash with other keys in the
     * same arguments or saved state.
     */
    private static final String DATA_VALUE = AbstractNumberFragment.class.getName() + ".value";

    private static final String DATA_SECONDARY_VALUE = AbstractNumberFragment.class.getName() + ".secondary";

    /**
     * Stored with the concrete subclass name in onSaveInstanceState, next to the value.
     */
    private static final String DATA_CLASS = AbstractNumberFragment.class.getName() + ".class";

    private EditTextWithCopyPaste mInputEditTextWithCopyPaste;

    private TextView mGiroTextView;

    private TextView mErrorTextView;

    private NumericKeyboard mKeyboard;

    /**
     * Single editable buffer behind the display; the keyboard, delete and paste paths all edit it
     * in place.
     */
    private StringBuilder mValue;

    /**
     * Prefix placed in front of the formatted value in the secondary text view; onActivityCreated
     * sets it to "" when no value is supplied.
     */
    private String mSecondaryValue;

    /**
     * Builds the argument bundle that onActivityCreated reads; either string may be null, and a
     * null value later becomes an empty buffer.
     */
    protected static Bundle addExtras(String value, String secondary)
    {
        Bundle extras = new Bundle();
        extras.putString(DATA_VALUE, value);
        extras.putString(DATA_SECONDARY_VALUE, secondary);
        return extras;
    }

    protected void setSecondary(String secondary)
    {
        mSecondaryValue = secondary;
        // Written back into the arguments so that a re-created fragment starts with the new
        // prefix; this needs arguments to have been set.
        getArguments().putString(DATA_SECONDARY_VALUE, mSecondaryValue);

        // innerChange uses the bound views, so it only runs after onActivityCreated has found
        // them.
        if (mGiroTextView != null)
        {
            innerChange();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.abstract_giro_number, container, false);
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Bundle sourceBundle = null;

        // The saved state is used when isCorrectSavedInstanceState accepts it; otherwise the value
        // comes from the arguments.
        if (isCorrectSavedInstanceState(savedInstanceState))
        {
            sourceBundle = savedInstanceState;
        }
        if (sourceBundle == null)
        {
            sourceBundle = getArguments();
        }
        if (TextUtils.isEmpty(mSecondaryValue))
        {
            if (getArguments() != null)
            {
                mSecondaryValue = getArguments().getString(DATA_SECONDARY_VALUE);
            }
            if (mSecondaryValue == null)
            {
                mSecondaryValue = "";
            }
        }
        // The buffer is only loaded the first time, while it is empty and the input view is not
        // yet bound; on a later call the existing buffer is kept.
        if (TextUtils.isEmpty(mValue) && mInputEditTextWithCopyPaste == null)
        {
            if (sourceBundle != null)
            {
                String value = sourceBundle.getString(DATA_VALUE);

                if (value != null)
                {
                    value = value.trim();
                    // Strips leading zeros but keeps a lone zero, because the lookahead stops the
                    // match from reaching the end: "00123" becomes "123" and "000" becomes "0".
                    value = value.replaceFirst("^0+(?!$)", "");
                }
                else
                {
                    value = "";
                }
                mValue = new StringBuilder(value);
            }
            else
            {
                mValue = new StringBuilder();
            }
        }

        mInputEditTextWithCopyPaste = (EditTextWithCopyPaste) findViewById(R.id.value);
        // TYPE_NULL keeps the system keyboard from opening, so digits come only from the
        // NumericKeyboard or from paste.
        mInputEditTextWithCopyPaste.setInputType(InputType.TYPE_NULL);
        mInputEditTextWithCopyPaste.setOnInnerTextChangedListener(mOnInnerTextChangedListener);
        registerForContextMenu(mInputEditTextWithCopyPaste);
        mGiroTextView = (TextView) findViewById(R.id.secondary);
        mErrorTextView = (TextView) findViewById(R.id.error);

        mKeyboard = (NumericKeyboard) getView().findViewById(R.id.numericKeyboard);
        mKeyboard.setListener(new NumericPadListener());
        mKeyboard.getSecondaryButton().setText(R.string.app_ok_action);
        mKeyboard.getSecondaryButton().setEnabled(true);
        mKeyboard.getPrimaryButton().setText(R.string.app_next_action);
        mKeyboard.getPrimaryButton().setEnabled(true);

        getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                deleteChar();
            }
        });

        // A long press on delete clears the whole value, while a short press removes only the last
        // character.
        getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                deleteAllChar();
                return true;
            }
        });


    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws on every resume, after the views and the secondary prefix have been set.
        innerChange();
    }


    @Override
    public void onDestroy()
    {
        if (mInputEditTextWithCopyPaste != null)
        {
            unregisterForContextMenu(mInputEditTextWithCopyPaste);
        }
        // Clears the shared reference recorded in onCreateContextMenu.
        sObjectWithCopyPaste = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(DATA_VALUE, mValue.toString());
        outState.putString(DATA_CLASS, getClass().getName());
    }

    /**
     * Removes the last character if there is one; innerChange still runs on an empty value to
     * refresh the views.
     */
    private void deleteChar()
    {
        if (mValue.length() > 0)
        {
            mValue.deleteCharAt(mValue.length() - 1);
        }
        innerChange();

    }

    private void deleteAllChar()
    {
        if (mValue.length() > 0)
        {
            mValue.delete(0, mValue.length());

        }
        innerChange();
    }

    /**
     * Subclasses return true to have the secondary line left-padded with zeros up to the maximum
     * length.
     */
    protected boolean addZerosInHintText()
    {
        return false;
    }

    /**
     * Redraws every view from mValue and then notifies the subclass. isValid and getErrorMessage
     * see the unpadded value, while the secondary line and onChange get the padded one when
     * padding is on.
     */
    protected void innerChange()
    {

        String value = mValue.toString();

        mInputEditTextWithCopyPaste.updateInnerText(value);
        mInputEditTextWithCopyPaste.updateTextView();

        // Keeps the cursor after the last digit so that the display follows appended input.
        mInputEditTextWithCopyPaste.setSelection(value.length());

        // With a maximum length of 8, seven digits leave the numeric keys enabled and the eighth
        // disables them.
        mKeyboard.enableNumericKeys(value.length() < getMaxLength());


        if (isValid(value))
        {
            mErrorTextView.setText("");
            if (this instanceof GiroReceiverAccountFragment)
            {
                showValidMessage(value);
            }
        }
        else
        {
            mErrorTextView.setText(getErrorMessage(value));
        }

        // Padding is skipped for an empty value, so nothing but zeros is never shown. With max 8
        // and "123", the loop adds five zeros and gives "00000123".
        if (mValue.length() != 0 && addZerosInHintText())
        {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < getMaxLength() - mValue.length(); i++)
            {
                builder.append("0");
            }
            value = builder.append(mValue).toString();
        }

        // The secondary line is the prefix, then the subclass pre-split text, the value, and the
        // post-split text, all computed from the possibly padded value.
        mGiroTextView.setText(mSecondaryValue + getPreSplit(value) + value + getPostSplit(value));

        onChange(value);
    }


    //context menu action - copy & paste


    protected TextView getmErrorTextView()
    {
        return mErrorTextView;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Records which input opened the menu, so that onContextItemSelected can tell whether the
        // chosen item belongs to this fragment.
        sObjectWithCopyPaste = mInputEditTextWithCopyPaste;

        menu.add(Menu.FIRST, R.id.action_copy, Menu.NONE, R.string.app_copy_action);
        menu.add(Menu.FIRST, R.id.action_paste, Menu.NONE, R.string.app_paste_action);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // Only items from this fragment's own input are handled here; any other item goes to the
        // superclass.
        if (sObjectWithCopyPaste != null && mInputEditTextWithCopyPaste != null &&
                sObjectWithCopyPaste.hashCode() == mInputEditTextWithCopyPaste.hashCode())
        {
            EditTextWithCopyPaste inputEditTextWithCopyPaste = mInputEditTextWithCopyPaste;
            if (inputEditTextWithCopyPaste != null)
            {
                return inputEditTextWithCopyPaste.handleAction(item.getItemId());
            }
        }
        return super.onContextItemSelected(item);
    }

    private final EditTextWithCopyPaste.OnInnerTextChangedListener mOnInnerTextChangedListener = new EditTextWithCopyPaste.OnInnerTextChangedListener()
    {

        // Pasted text is handled through textChanged, which receives the resulting value.
        @Override
        public void textPasted(final String value)
        {
            //do nothing here
        }

        @Override
        public void textChanged(final String value)
        {

            // Input longer than the limit is cut: with max 8, a pasted "1234567890" keeps
            // "12345678".
            final String inputValue = (value.length() > getMaxLength()) ? value.substring(0, getMaxLength()) : value;

            // Replaces the whole buffer, not appends, because the listener delivers the full new
            // text.
            mValue.delete(0, mValue.length());
            mValue.append(inputValue);

            innerChange();

        }
    };
}
