/*
 * Keeps one chosen overlay child at the top of the drawing order. Every addView overload brings
 * the overlay to the front after adding, so children added later still sit beneath it.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class OverlayFramelayout extends FrameLayout {
	
	private View overlay = null;

	public OverlayFramelayout(Context context) {
		super(context);
	}
	
	public OverlayFramelayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public OverlayFramelayout(Context context, AttributeSet attrs, int defStyle)
	{
	   super(context, attrs, defStyle);
	}

	@Override
    public void addView(View child) {
        super.addView(child);
        bringOverlayToFront();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        bringOverlayToFront();
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        bringOverlayToFront();
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        bringOverlayToFront();
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        bringOverlayToFront();
    }
    
    private void bringOverlayToFront() {
    	if(overlay!=null){    		
    		bringChildToFront(overlay);
    	}
    }
    
    /**
     * A null argument is ignored and any current overlay stays. The addView call goes through the
     * override, so the new overlay is placed in front at once. An earlier overlay view is not
     * removed; it just stops being kept on top.
     */
    public void setOverlay(View overlay){
    	if(overlay!=null){
    		this.overlay = overlay;
    		addView(overlay);
    	}
    }
    
    public void removeOverlay(){
    	removeView(this.overlay);
    	// Clearing the reference stops later addView calls from reordering children.
    	this.overlay = null;
    }
}
