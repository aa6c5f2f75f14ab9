/*
 * A text view for phone numbers. Pasted clipboard text is cut down to its digits, and the shown
 * text goes through a pluggable formatter, or stays unformatted when none is set. The paste flow
 * and getInnerText come from AbstractTextViewWithCopyPaste.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberTextView extends AbstractTextViewWithCopyPaste {

	public interface NumberFormatter {
		public String getFormatedText(String text);
	}

	/**
	 * Each match is a run of digits or a run of whitespace; other characters fall between matches
	 * and are dropped.
	 */
	private final Pattern pattern = Pattern.compile("\\d*|\\s*");

	private NumberFormatter formatter;

	public PhoneNumberTextView(Context context) {
		super(context);
	}

	public PhoneNumberTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhoneNumberTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setNumberFormatter(NumberFormatter formatter) {
		this.formatter = formatter;
		// Reformats the current text at once, so the formatter must not be null here.
		setText(formatter.getFormatedText(getInnerText()));
	}

	@Override
	String handleTextFromClipboard(CharSequence textFromClipboard) {

		StringBuilder mText = new StringBuilder();

		if (textFromClipboard != null) {
			Matcher matcher = pattern.matcher(textFromClipboard);

			while (matcher.find()) {
				mText.append(matcher.group());
			}
		}

		// Removes the kept whitespace; for example "+45 12 34-56" yields "45123456", and a null
		// clipboard yields an empty string.
		return mText.toString().replaceAll("\\s*", "");
	}

	@Override
	String getFormatedText(String text) {
		if (formatter == null) {
			return text;
		} else {
			return formatter.getFormatedText(text);
		}
	}

}
