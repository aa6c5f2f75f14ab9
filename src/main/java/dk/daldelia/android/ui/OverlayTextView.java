/*
 * A text view that, whichever constructor is used, draws its text bold in a typeface loaded from
 * an asset font.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class OverlayTextView extends TextView {

	public OverlayTextView(Context context) {
		super(context);
		init();
	}
	
	public OverlayTextView (final Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OverlayTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();        
    }
	
	private void init(){
		// Loaded separately for each instance from the app's assets.
		Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/WalterTurncoat.ttf");
		setTypeface(font,Typeface.BOLD);
	}

}
