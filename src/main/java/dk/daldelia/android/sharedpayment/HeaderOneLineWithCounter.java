/*
 * Compound header view that inflates a layout holding a text line and a counter into itself, then
 * fills both from the HeaderOneLine text attribute at construction. After that, both texts are
 * changed and read as plain strings through the setters and getters.
 */
package dk.daldelia.android.sharedpayment;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HeaderOneLineWithCounter extends RelativeLayout {
    private TextView textView;
    private TextView counter;

    public HeaderOneLineWithCounter(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the inflated children are added to this layout, which is
        // why findViewById below finds them.
        inflater.inflate(R.layout.header_oneline_with_counter, this, true);

        textView = (TextView) findViewById(R.id.header_oneline_text);
        counter = (TextView) findViewById(R.id.header_oneline_counter);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, dk.daldelia.android.R.styleable.HeaderOneLine);
        // The finally block recycles the TypedArray even if setting the text throws.
        try {
            textView.setText(typedArray.getString(dk.daldelia.android.R.styleable.HeaderOneLine_text));
            counter.setText(typedArray.getString(dk.daldelia.android.R.styleable.HeaderOneLine_text));
        } finally {
            typedArray.recycle();
        }

        // A TextView must be selected to run a marquee, if its layout sets one.
        textView.setSelected(true);
    }

    public String getText() {
        return this.textView.getText().toString();
    }

    public void setTextFirst(String text) {
        this.textView.setText(text);
    }

    public void setTextFirst(int resId) {
        this.textView.setText(resId);
    }

    public String getCounter() {
        return this.counter.getText().toString();
    }

    public void setCounter(String text) {
        this.counter.setText(text);
    }
}
