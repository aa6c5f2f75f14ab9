/*
 * Maps the sign of a number onto one of three color resources (negative, positive, zero) and
 * applies it either to a TextView or to both children of a TextSwitcher. It also picks icon tints
 * from trade or transaction type strings and parses risk colors given as hex strings. Each color
 * is read from resources on every call.
 */
package dk.daldelia.android.investment.helper;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextSwitcher;
import android.widget.TextView;

import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.Factor;

import org.springframework.util.StringUtils;

public class ColorHelper {

    public static int getFactorColor(Context context, Factor factor) {
        // A null factor gets the same color as zero.
        if (factor == null) {
            return context.getResources().getColor(R.color.color_number_zero);
        }
        double f = factor.getFactor();
        // A NaN factor fails both comparisons and so gets the zero color.
        if (f < 0d) {
            return context.getResources().getColor(R.color.color_number_negative);
        } else if (f > 0d) {
            return context.getResources().getColor(R.color.color_number_positive);
        } else {
            return context.getResources().getColor(R.color.color_number_zero);
        }
    }

    /**
     * Expects the switcher's children 0 and 1 to be TextViews, as set up by TextSwitcherHelper.
     * Coloring both keeps the color the same whichever child the next value is shown in.
     */
    public static void setTextColorDirect(TextSwitcher textSwitcher, int colorCode) {
        TextView textView1 = (TextView) textSwitcher.getChildAt(0);
        TextView textView2 = (TextView) textSwitcher.getChildAt(1);
        setTextColorDirect(textView1, colorCode);
        setTextColorDirect(textView2, colorCode);
    }

    public static void setTextColor(Context context, TextSwitcher textSwitcher, double deltaVal) {
        TextView textView1 = (TextView) textSwitcher.getChildAt(0);
        TextView textView2 = (TextView) textSwitcher.getChildAt(1);
        setTextColor(context, textView1, deltaVal);
        setTextColor(context, textView2, deltaVal);
    }

    public static void setTextColorDirect(TextView textView, int colorCode) {
        textView.setTextColor(colorCode);
    }

    /**
     * Uses the same sign rule as getFactorColor: below zero is negative, above zero is positive,
     * and exactly zero or NaN is neutral.
     */
    public static void setTextColor(Context context, TextView textView, double deltaVal) {
        if (deltaVal < 0d) {
            textView.setTextColor(context.getResources().getColor(R.color.color_number_negative));
        } else if (deltaVal > 0d) {
            textView.setTextColor(context.getResources().getColor(R.color.color_number_positive));
        } else {
            textView.setTextColor(context.getResources().getColor(R.color.color_number_zero));
        }
    }

    public static int getPositiveAmountColor(Context context) {
        return context.getResources().getColor(R.color.color_number_positive);
    }

    public static int getNegativeAmountColor(Context context) {
        return context.getResources().getColor(R.color.color_number_negative);
    }

    public static int getNeutralAmountColor(Context context) {
        return context.getResources().getColor(R.color.color_number_zero);
    }

    public static int getTradeIconTintColor(Context context, String tradeType) {
        // Only the exact string SELL gets the negative color; any other value, including lowercase
        // sell, gets the positive color. A null type throws NullPointerException from the string
        // switch.
        switch (tradeType) {
            case "SELL":
                return context.getResources().getColor(R.color.color_number_negative);
            default:
                return context.getResources().getColor(R.color.color_number_positive);
        }
    }

    /**
     * Uses the same mapping as getTradeIconTintColor.
     */
    public static int getTransactionIconTintColor(Context context, String transactionType) {
        switch (transactionType) {
            case "SELL":
                return context.getResources().getColor(R.color.color_number_negative);
            default:
                return context.getResources().getColor(R.color.color_number_positive);
        }
    }

    public static int convertRiskColorToColor(String riskColor) {
        // Null, empty or whitespace-only input gives gray. Otherwise a missing # is added, so
        // FF0000 becomes #FF0000. Color.parseColor throws IllegalArgumentException for text it
        // cannot parse.
        if (StringUtils.hasText(riskColor)) {
            if (!riskColor.startsWith("#")) {
                riskColor = "#" + riskColor;
            }
            return Color.parseColor(riskColor);
        }
        return Color.GRAY;
    }

}
