/*
 * Edits a piece of text for a payment agreement form and returns it to the hosting activity along
 * with a request id. The start text, hint, maximum length, single-line flag and request id come
 * from the argument Bundle, and every edit is written back into DATA_TEXT so a rebuilt view starts
 * from the latest text. In single-line mode the status view mirrors the text and falls back to the
 * hint when empty. The soft keyboard is shown or hidden as the fragment's menu and user visibility
 * change, and both buttons close it before calling the listener.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import dk.daldelia.android.paymentagreement.R;

public class TextFormInputFragment extends AbstractFormInputFragment {
	
	/* Data keys. */
	private final static String DATA_TEXT = TextFormInputFragment.class.getName() + "DATA_TEXT";
	private final static String DATA_HINT = TextFormInputFragment.class.getName() + "DATA_HINT";
	private final static String DATA_MAX_LENGTH = TextFormInputFragment.class.getName() + "DATA_MAX_LENGTH";
	private final static String DATA_SINGLE_LINE = TextFormInputFragment.class.getName() + "DATA_SINGLE_LINE";
	private final static String DATA_REQUEST_ID = TextFormInputFragment.class.getName() + "DATA_REQUEST_ID";	
	
	/* Members. */
	private EditText mEditText;
	private TextFormInputFragment.Callback mListener;
	private boolean mIsSingleLine;
	
	/** 
	 * Create a new instance of a form for inputting text.
	 * 
	 * @param startText The initial text.
	 * @param hint The hint shown in the status text.
	 * @param maxLength The maximum length of the text.
	 * @param isSingleLine Whether the input is a single line.
	 * @param requestId The request id passed back with the result.
	 * @return The new fragment.
	 */
	public static TextFormInputFragment newInstance(String startText, String hint, 
            int maxLength, boolean isSingleLine, String requestId) {
        TextFormInputFragment f = new TextFormInputFragment();
        
        /* Supply input as an argument. */
        Bundle args = new Bundle();
        args.putString(DATA_TEXT, startText);
        args.putString(DATA_HINT, hint);
        args.putInt(DATA_MAX_LENGTH, maxLength);
        args.putBoolean(DATA_SINGLE_LINE, isSingleLine);
        args.putString(DATA_REQUEST_ID, requestId);
        f.setArguments(args);
        
        return f;
    }

    /**
     * Moves focus to the text when the menu becomes visible and hides the keyboard when it does
     * not; it returns early before onActivityCreated has set mEditText or while no activity is
     * attached.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
    	super.setMenuVisibility(menuVisible);
    	if (mEditText == null 
    			|| this.getActivity() == null) {
    		return;
    	}
    	
    	if (menuVisible) {
    		mEditText.requestFocus();
    	} else {
    		closeKeyboard();
    	}
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	this.mListener = (TextFormInputFragment.Callback) activity;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.payment_agreement_text_fragment, container, false);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Used only when no arguments are set; with arguments, a missing max length reads as 0
		// from Bundle.getInt.
		int maxLength = 100;
		
		/* Get member references. */
		mEditText = (EditText) getView().findViewById(R.id.text);
		
		if (getArguments() != null) {
		    getEditText().setText(getArguments().getString(DATA_TEXT));
		    getStatusText().setText(getArguments().getString(DATA_HINT));		
		    mIsSingleLine = getArguments().getBoolean(DATA_SINGLE_LINE);
		    maxLength = getArguments().getInt(DATA_MAX_LENGTH);
		    // From here on the filter caps typed or set text at maxLength characters.
		    setMaxLength(maxLength);
		}
		
		/* Setup edit text. */
		getEditText().setSingleLine(mIsSingleLine);
		int selectionIndex = getEditText().getText().length();
		// Puts the cursor after the start text.
		getEditText().setSelection(selectionIndex);
		
		// The start text was set before the filter was installed, so it can still be too long;
		// example: maxLength 3 and "abcd" becomes "abc".
		if (maxLength < getEditText().getText().length()) {
			getEditText().setText(getEditText().getText().subSequence(0, 
                                                                maxLength));
		}
		
		/* Setup primary button. */
        getPrimaryButton().setText(R.string.app_ok_action);
        
        getSecondaryButton().setText(R.string.app_cancel_action);
        getSecondaryButton().setEnabled(true);
        
        /* Listen for text changes. */
        mEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {			
				/* Nothing to do. */
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				/* Nothing to do. */
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// Keeping the arguments current means onActivityCreated restores the edited text,
				// not the original, when the view is rebuilt.
				getArguments().putString(DATA_TEXT, s.toString());
				// isValid always returns true, so the OK button stays enabled.
				getPrimaryButton().setEnabled(isValid());
				textChanged();
			}
		});
        
        /* Pay attention to the next action. */
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Hides the keyboard on Next; returning false leaves the editor's default handling
				// of the action in place.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					closeKeyboard();
				}
				return false;
			}
		});
        
        getPrimaryButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeKeyboard();
				
				// Returns the live text and the request id from the arguments.
				mListener.onTextSet(
						mEditText.getText().toString(), 
						getArguments().getString(DATA_REQUEST_ID));
			}
		});
        
        getSecondaryButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeKeyboard();
				
				mListener.onCancelled();
			}
		});
        
        /* Delete keyboard functionality. */
        getDeleteButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Min and max give an ordered range whichever direction the selection was made in.
				int start = Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
				int end = Math.max(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
				
				// With no selection, the character before the cursor is removed. Example: "abc"
				// with the cursor at 2 becomes "ac" with the cursor at 1; a selection from 0 to 3
				// empties the text; a cursor at 0 removes nothing.
				if (start == end && start != 0) {
					start -= 1;
				}
				
				String text = mEditText.getText().toString();
				text = text.substring(0, start) + text.substring(end);
				
				// setText also fires afterTextChanged, so the arguments and status text follow the
				// deletion.
				mEditText.setText(text);
				mEditText.setSelection(start);
			}
		});
        
        getDeleteButton().setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				mEditText.setText("");
				return true;
			}
		});
        
        mEditText.requestFocus();
        // Focus is requested first so showSoftInput targets this field.
        InputMethodManager imm = (InputMethodManager) mEditText.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
    }
	
	@Override
	public int getTitle() {
		return R.string.payment_agreements_text_title;
	}

	private void textChanged() {
		// Multi-line input leaves the status view on the hint set in onActivityCreated.
		if (!mIsSingleLine) {
			return;
		}
		
		String statusText = getEditText().getText().toString();
		
		if (statusText.length() == 0) {
			resetStatusText();
		} else {
			getStatusText().setText(statusText);
		}
	}
	
	private void resetStatusText() {
	    
		// Falls back to an empty status when there are no arguments or no hint.
		String hint = "";
		
		if (getArguments() != null) {
		    hint = getArguments().getString(DATA_HINT);
		}
		
		if (hint == null) {
			hint = "";
		}
		
		getStatusText().setText(hint);
	}

	/**
	 * Subclasses can return false to keep setUserVisibleHint from opening the keyboard.
	 */
	protected boolean showKeyboard() {
		return true;
	}
	    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    	
    	// Shows the keyboard only when becoming visible with an enabled field; becoming invisible
    	// hides it, and a visible but disabled or not yet created field is left alone.
    	if (isVisibleToUser 
    			&& mEditText != null
    			&& mEditText.isEnabled() 
    			&& showKeyboard()) {
    		InputMethodManager imm = (InputMethodManager) mEditText.getContext().
    				getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
    	} else {
        	if (isVisibleToUser == false) {
        		closeKeyboard();
        	}
        }    	
    }
	
	/** Close the keyboard. */
	private void closeKeyboard() {
		// Does nothing before onActivityCreated sets mEditText.
		if (mEditText != null) {
			InputMethodManager inputmgr = (InputMethodManager) mEditText.getContext().
					getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmgr.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}

    private void setMaxLength(int maxLength) {
		InputFilter[] inputFilters = { new InputFilter.LengthFilter(maxLength) };
		getEditText().setFilters(inputFilters);
	}

    private EditText getEditText() {
        return mEditText;
    }

    /**
     * These lookups run on each call, so the helpers need the view to exist.
     */
    private TextView getStatusText() {
        return (TextView) getView().findViewById(R.id.statusText);
    }

    private TextView getPrimaryButton() {
        return (TextView) getView().findViewById(R.id.primary);
    }

    private TextView getSecondaryButton() {
        return (TextView) getView().findViewById(R.id.secondary);
    }

    private View getDeleteButton() {
        return getView().findViewById(R.id.delete);
    }

    private boolean isValid() {
        return true;
    }

	/**
	 * Implemented by the host activity; onCancelled comes from the inherited interface.
	 */
	public static interface Callback extends AbstractFormInputFragment.Callback {
		
		public void onTextSet(String text, String requestId);
	}
}
