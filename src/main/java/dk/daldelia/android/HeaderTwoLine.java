/*
 * Two-line header view built the same way as the four-line one. XML attributes or constructor
 * strings go through setup, which inflates the layout, finds both TextViews and applies the texts
 * through setters that store each string and update its view when present.
 */
package dk.daldelia.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HeaderTwoLine extends RelativeLayout {

    private TextView textViewFirst, textViewSecond;
    private String textFirst, textSecond;
    private TypedArray attrs;

    public HeaderTwoLine(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.attrs = context.obtainStyledAttributes(attrs, R.styleable.HeaderTwoLine);

        String textOne;
        String textTwo;
        try {
            textOne = this.attrs.getString(R.styleable.HeaderTwoLine_textFirst);
            textTwo= this.attrs.getString(R.styleable.HeaderTwoLine_textSecond);
        } finally {
            // Recycled in finally after both strings are read, so the TypedArray is released even
            // if a read fails.
            this.attrs.recycle();
        }
        setup(context, textOne, textTwo);
    }

    public HeaderTwoLine(Context context, String textOne, String textTwo) {
        super(context);
        setup(context, textOne, textTwo);
    }

    private void setup(Context context, String textOne, String textTwo) {
        LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.header_twoline, this, true);
        this.textViewFirst = (TextView) findViewById(R.id.header_twoline_textFirst);
        this.textViewSecond = (TextView) findViewById(R.id.header_twoline_textSecond);

        // Selecting the first TextView lets a marquee ellipsize scroll without focus, if the
        // layout sets one.
        this.textViewFirst.setSelected(true);
        setTextFirst(textOne);
        setTextSecond(textTwo);
    }

    public String getTextFirst() {
        return this.textFirst;
    }

    public void setTextFirst(int resId) {
        setTextFirst(getContext().getString(resId));
    }

    public void setTextFirst(String text) {
        this.textFirst = text;
        // The text is stored even when the view is missing, so getTextFirst returns the last value
        // set.
        if (this.textViewFirst != null) {
            this.textViewFirst.setText(text);
        }
    }

    public String getTextSecond() {
        return this.textSecond;
    }

    public void setTextSecond(String text) {
        this.textSecond = text;
        if (this.textViewSecond != null) {
            this.textViewSecond.setText(text);
        }
    }

    /**
     * Colour and text are applied only if the second view exists; otherwise the stored text stays
     * as it was.
     */
    public void setTextSecond(String text, int textColor) {
        if (this.textViewSecond != null) {
            this.textViewSecond.setTextColor(textColor);
            setTextSecond(text);
        }
    }
}
