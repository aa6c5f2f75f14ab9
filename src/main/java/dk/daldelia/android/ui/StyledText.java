/*
 * Builds a SpannableString whose styling methods each add a span over the whole text and return
 * the same object, so calls can be chained. The static helpers format an Amount through
 * MobilebankConfiguration and color it by the sign of its value, using theme color attributes.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.R;
import dk.daldelia.android.model.Amount;

public class StyledText extends SpannableString {
    private static final String TAG = StyledText.class.getSimpleName();

    public StyledText(String text) {
        // A null text becomes an empty string, so every later span covers length 0.
        super(text == null ? "" : text);
    }

    public StyledText makeBold() {
        // Each call adds another span and keeps the earlier ones, so makeBold().setColor(c) gives
        // bold, colored text.
        setSpan(new StyleSpan(Typeface.BOLD), 0, this.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public StyledText makeItalic() {
        setSpan(new StyleSpan(Typeface.ITALIC), 0, this.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public StyledText makeBoldItalic() {
        setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, this.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public StyledText setColor(int color) {
        setSpan(new ForegroundColorSpan(color), 0, this.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public static StyledText getAmountInstance(Context context, Amount amount) {
        return getAmountInstance(context, amount, false);
    }

    public static StyledText getAmountInstance(Context context, Amount amount, boolean showPlus) {
        // A null amount yields empty text with no color span.
        if (amount == null) {
            return new StyledText("");
        }
        return new StyledText(MobilebankConfiguration.getInstance().formatAmount(amount, showPlus)).setColor(getColorForNumber(context, amount.getValue()));
    }

    public static int getColorForNumber(Context context, Number number) {
        int color;
        // Math.signum gives -1.0, 0.0 or 1.0, which is cast to a case label; e.g. -3.5 maps to
        // negativeNumberColor, and NaN casts to 0 and takes the zero color.
        switch ((int) Math.signum(number.doubleValue())) {
            case -1:
                color = R.attr.negativeNumberColor;
                break;
            case 1:
                color = R.attr.positiveNumberColor;
                break;
            case 0:
            default:
                color = R.attr.zeroNumberColor;
        }
        TypedValue typedValue = new TypedValue();
        // If the attribute does not resolve, only a warning is logged and the data of the
        // untouched TypedValue is returned.
        if (!context.getTheme().resolveAttribute(color, typedValue, true)) {
            Log.w(TAG, "Attribute positiveNumberColor, negativeNumberColor or zeroNumberColor not resolved in theme");
        }
        return typedValue.data;
    }
}
