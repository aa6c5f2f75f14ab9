/*
 * Digits-only account-number view built directly on the copy-paste base. Clipboard text is reduced
 * to its digits, and on every change the stored value is shown through the configuration's account
 * formatter.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import dk.daldelia.android.MobilebankConfiguration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountNumberTextView extends AbstractTextViewWithCopyPaste {

	private final Pattern pattern = Pattern.compile("\\d*|\\s*");

	private NumberTextView.NumberFormatter formatter;

	public AccountNumberTextView(Context context) {
		super(context);
	}

	public AccountNumberTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AccountNumberTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The formatter's result stays only until the next edit re-renders the text; a null formatter
	 * fails here.
	 */
	public void setNumberFormatter(NumberTextView.NumberFormatter formatter) {
		this.formatter = formatter;
		setText(formatter.getFormatedText(getInnerText()));
	}

	/**
	 * Joining the pattern's matches drops every non-digit. For example, "DK 12-34" becomes "1234".
	 */
	@Override
	String handleTextFromClipboard(CharSequence paste) {
		StringBuilder builder = new StringBuilder();
		if (paste != null) {
			Matcher matcher = pattern.matcher(paste);
			for (; matcher.find();) {
				builder.append(matcher.group());
			}
		}
		return builder.toString().replaceAll("\\s*", "");
	}

	@Override
	String getFormatedText(String innerText) {
		return MobilebankConfiguration.getInstance().getAccountIdFormatter().formatAccount(innerText);
	}

	public void setAccountNo(String accountNo) {
		setInnerText(accountNo);
	}

}
