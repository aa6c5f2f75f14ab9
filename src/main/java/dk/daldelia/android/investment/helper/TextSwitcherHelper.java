/*
 * Prepares a TextSwitcher for animated value changes, either by adding two bold, centered
 * TextViews directly or by installing a factory that builds styled TextViews. Both paths set the
 * value_wobble in-animation. Use only one path per switcher, because each adds two children and a
 * ViewSwitcher refuses a third.
 */
package dk.daldelia.android.investment.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import dk.daldelia.android.investment.R;

public class TextSwitcherHelper {

    /**
     * A null view is ignored, and any view that is not a TextSwitcher throws ClassCastException. A
     * size of zero or below keeps the default text size.
     */
    public static void setupChangeView(View view, int sizeSp) {
        if (view == null) {
            return;
        }
        final Context context = view.getContext();
        final TextSwitcher ts = (TextSwitcher) view;

        final TextView textView = new TextView(context);
        textView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (sizeSp > 0) {
            textView.setTextSize(sizeSp);
        }
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTypeface(null, Typeface.BOLD);
        ts.addView(textView);

        final TextView textView2 = new TextView(context);
        textView2.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (sizeSp > 0) {
            textView2.setTextSize(sizeSp);
        }
        textView2.setGravity(Gravity.CENTER_HORIZONTAL);
        textView2.setTypeface(null, Typeface.BOLD);
        ts.addView(textView2);

        ts.setInAnimation(context, R.anim.value_wobble);
    }

    public static void configureSubViews(View view, int textAppearance, int sizeSp) {
        // Defaults to left (start) alignment.
        configureSubViews(view, textAppearance, sizeSp, TextDirection.LEFT);
    }

    public static void configureSubViews(View view, final int textAppearance, final int sizeSp, final TextDirection direction) {
        if (view == null) {
            return;
        }
        final Context c = view.getContext();
        final TextSwitcher ts = (TextSwitcher) view;
        // setFactory calls makeView right away to create both children. The switcher must already
        // have layout params, such as from XML inflation, because each child copies them.
        ts.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView tv = new TextView(c);
                tv.setLayoutParams(new FrameLayout.LayoutParams(ts.getLayoutParams()));
                // The size is set before the text appearance, so an appearance that defines its
                // own text size overrides sizeSp. A textAppearance of 0 means none is applied.
                tv.setTextSize(sizeSp);
                if (textAppearance != 0) {
                    tv.setTextAppearance(c, textAppearance);
                }
                // A null direction keeps the TextView's default gravity.
                if (direction == TextDirection.LEFT) {
                    tv.setGravity(Gravity.START);
                } else if (direction == TextDirection.RIGHT) {
                    tv.setGravity(Gravity.END);
                }
                return tv;
            }
        });
        ts.setInAnimation(c, R.anim.value_wobble);
    }

    public enum TextDirection {
        LEFT, RIGHT;
    }

}
