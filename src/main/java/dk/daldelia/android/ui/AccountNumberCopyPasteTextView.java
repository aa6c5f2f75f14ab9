/*
 * Account-number field that keeps only the digits of pasted text and shows its value through the
 * configuration's account formatter.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import dk.daldelia.android.MobilebankConfiguration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountNumberCopyPasteTextView extends TextViewWithCopyPaste {

	public static interface NumberFormatter {
		String getFormatedText(String innerText);
	}

	private final Pattern pattern = Pattern.compile("\\d*|\\s*");

	private NumberTextView.NumberFormatter formatter;

	public AccountNumberCopyPasteTextView(Context context) {
		super(context);
	}

	public AccountNumberCopyPasteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AccountNumberCopyPasteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Applies the given formatter once, to the current value only; later edits render through
	 * getFormatedText. The formatter must not be null, because it is called at once.
	 */
	public void setNumberFormatter(NumberTextView.NumberFormatter formatter) {
		this.formatter = formatter;
		setText(formatter.getFormatedText(getInnerText()));
	}

	/**
	 * Each find() returns a run of digits 0-9, or an empty match at any other character, so the
	 * joined matches hold just the digits in order. For example, "12-34 56" yields "123456", and
	 * null yields an empty string.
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

	String getFormatedText(String innerText) {
		return MobilebankConfiguration.getInstance().getAccountIdFormatter().formatAccount(innerText);
	}

	public void setAccountNo(String accountNo) {
		setInnerText(accountNo);
	}

}
