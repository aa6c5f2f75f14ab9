/*
 * Header view with four text lines, built either from XML attributes or from four strings passed
 * in code. Both constructors lead into setup, which inflates the layout, finds the four TextViews
 * and the second-line container, and then applies the texts through the public setters. Each
 * setter stores its string in a field and writes it to its TextView when that view was found. The
 * getters return the last stored string rather than reading the view.
 */
package dk.daldelia.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HeaderThreeLine extends RelativeLayout {

    private TextView textViewFirst, textViewSecond, textViewThird, textViewFourth;
    private RelativeLayout secondLineLayout;
    private String textFirst, textSecond, textThird,textFourth;
    /**
     * Holds the styled attributes only for the XML constructor, which recycles them before setup
     * runs.
     */
    private TypedArray attrs;

    public HeaderThreeLine(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.attrs = context.obtainStyledAttributes(attrs, R.styleable.HeaderThreeLine);

        String textOne;
        String textTwo;
        String textThree;
        String textFour;
        try {
            textOne = this.attrs.getString(R.styleable.HeaderThreeLine_textOne);
            textTwo= this.attrs.getString(R.styleable.HeaderThreeLine_textTwo);
            textThree= this.attrs.getString(R.styleable.HeaderThreeLine_textThree);
            textFour= this.attrs.getString(R.styleable.HeaderThreeLine_textFour);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws; the strings
            // have already been copied out.
            this.attrs.recycle();
        }
        setup(context, textOne, textTwo, textThree, textFour);
    }

    public HeaderThreeLine(Context context, String textOne, String textTwo, String textThree, String textFourth) {
        super(context);
        setup(context, textOne, textTwo, textThree,textFourth);
    }

    private void setup(Context context, String textOne, String textTwo, String textThree, String textFour) {
        LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.header_threeline, this, true);
        this.textViewFirst = (TextView) findViewById(R.id.header_threeline_textFirst);
        this.textViewSecond = (TextView) findViewById(R.id.header_threeline_textSecond);
        this.textViewThird = (TextView) findViewById(R.id.header_threeline_textThird);
        this.textViewFourth = (TextView) findViewById(R.id.header_threeline_textFourth);
        this.secondLineLayout = (RelativeLayout)findViewById(R.id.secondLineLayout);

        // Only the first line is selected, so only it can marquee-scroll if its layout enables
        // that.
        this.textViewFirst.setSelected(true);
        // The setters run after the views are looked up; called any earlier, they would only store
        // the strings.
        setTextFirst(textOne);
        setTextSecond(textTwo);
        setTextThird(textThree);
        setTextFourth(textFour);
    }

    public String getTextFirst() {
        return this.textFirst;
    }

    public void setTextFirst(int resId) {
        setTextFirst(getContext().getString(resId));
    }

    public void setTextFirst(String text) {
        this.textFirst = text;
        // The null check covers a layout that lacks this id; the string is still stored for
        // getTextFirst.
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
     * Colour and text are applied only when the view exists; with no view, even the stored string
     * is left unchanged.
     */
    public void setTextSecond(String text, int textColor) {
        if (this.textViewSecond != null) {
            this.textViewSecond.setTextColor(textColor);
            setTextSecond(text);
        }
    }

    public String getTextThird() {
        return this.textThird;
    }

    public void setTextThird(int resId) {
        setTextThird(getContext().getString(resId));
    }

    public void setTextThird(String text) {
        this.textThird = text;
        if (this.textViewThird != null) {
            this.textViewThird.setText(text);
        }
    }

    public String getTextFourth() {
        return this.textFourth;
    }

    public void setTextFourth(String text) {
        this.textFourth = text;
        if (this.textViewFourth != null) {
            this.textViewFourth.setText(text);
        }
    }

    public void setTextFourth(String text, int textColor) {
        if (this.textViewFourth != null) {
            this.textViewFourth.setTextColor(textColor);
            setTextFourth(text);
        }
    }

    /**
     * Takes a View visibility constant such as View.GONE and applies it to the secondLineLayout
     * container, and does nothing if the layout lacks it.
     */
    public void showThirdAndFourth(int visibility) {
        if (this.secondLineLayout != null) {
            this.secondLineLayout.setVisibility(visibility);
        }
    }

}
