/*
 * Single-line header view that inflates its layout into itself and takes its starting text from
 * the text XML attribute; callers can then read or replace that text.
 */
package dk.daldelia.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HeaderOneLine extends RelativeLayout {

    private TextView textView;

    public HeaderOneLine(Context context, AttributeSet attrs) {

        super(context, attrs);

        LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.header_oneline, this, true);
        this.textView = (TextView) findViewById(R.id.header_oneline_text);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.HeaderOneLine);
        try {
            this.textView.setText(attributes.getString(R.styleable.HeaderOneLine_text));
        } finally {
            // Recycling in finally releases the TypedArray even if reading the attribute throws.
            attributes.recycle();
        }

        // Selecting the TextView lets a marquee ellipsize scroll without focus, if the layout sets
        // one.
        this.textView.setSelected(true);

    }

    public String getText() {
        return this.textView.getText().toString();
    }

    public void setTextFirst(String text) {
        this.textView.setText(text);
    }

    public void setTextFirst(int resourceId) {
        this.textView.setText(resourceId);
    }
}
