/*
 * Text view that keeps clipboard input to its digits and formats shown text through an optional
 * NumberFormatter. When none is set, it falls back to the text as given.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Specialisation of {@link AbstractTextViewWithCopyPaste} with logic to handle numbers in TextView.
 *
 */
public class NumberTextView extends AbstractTextViewWithCopyPaste {

    public interface NumberFormatter {
        String getFormatedText(String text);
    }

    public NumberTextView(Context context) {
        super(context);
    }

    public NumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public NumberTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    private NumberFormatter formatter;
    private final Pattern pattern = Pattern.compile("\\d*|\\s*");

    public void setNumberFormatter(NumberFormatter formatter) {
        this.formatter = formatter;
        // The formatter must not be null, since it is called at once to redisplay the current
        // inner text in its format.
        setText(formatter.getFormatedText(getInnerText()));
    }

    @Override
    String handleTextFromClipboard(CharSequence text) {
        // Only the ASCII digits survive, in order. For example, "1 234,50" becomes "123450", and
        // null gives an empty string.
        StringBuilder newTextBuffer = new StringBuilder();
        if (text != null) {
            Matcher m = pattern.matcher(text);
            while (m.find()) {
                newTextBuffer.append(m.group());
            }
        }
        return newTextBuffer.toString().replaceAll("\\s*", "");
    }

    @Override
    String getFormatedText(String text) {
        // Without a formatter, the text is shown unchanged.
        if (formatter == null)
            return text;
        return formatter.getFormatedText(text);
    }

}
