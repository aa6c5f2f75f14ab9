/*
 * Tells one registered listener when the scroll position reaches the bottom of its content, and
 * remembers that this happened. The flag is set on reaching the end and is never reset by this
 * class. It is saved and restored with the view state, so isScrolledToEnd survives the view being
 * recreated.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView{
	
	
	private static final String DATA_SCROLLED_TO_END = ObservableScrollView.class
			.getName() + ".DATA_SCROLLED_TO_END";
	private static final String DATA_SUPER_STATE = ObservableScrollView.class.getName() + ".superState";
	private OnBottomReachedListener listener;
	
	private  boolean scrolledToEnd = false;
	
	public ObservableScrollView(Context context) {
		super(context);
	}
	
    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The flag is only updated while a listener is set; scrolling to the end with no listener
        // leaves isScrolledToEnd false.
        if(listener!=null){
        	 View view = getChildAt(getChildCount() - 1);
             // Child bottom minus the bottom edge of the visible area; for example, a child bottom
             // of 2000 with height 800 and scrollY 1200 gives 0, so the end is reached.
             int diff = (view.getBottom() - (getHeight() + getScrollY()));// Calculate the scrolldiff

             // Fires on every scroll event at or past the end, so the listener can be called many
             // times.
             if (diff <= 0) { // if diff is zero or less, then the bottom has been reached
            	 scrolledToEnd = true;
            	 listener.onBottomReached();
             }
        }        
    }
    
    public OnBottomReachedListener getListener() {
		return listener;
	}

	public void setOnBottomReachedListener(OnBottomReachedListener l) {
		listener = l;
	}
	
	public void unregisterOnBottomReachedListener(){
		this.listener=null;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle mData = new Bundle();

		mData.putParcelable(DATA_SUPER_STATE, super.onSaveInstanceState());
		mData.putBoolean(DATA_SCROLLED_TO_END, scrolledToEnd);
		return mData;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle mData = (Bundle) state;

			// The superclass state is unwrapped from its own key before the flag is read back.
			super.onRestoreInstanceState(mData.getParcelable(DATA_SUPER_STATE));
			scrolledToEnd = mData.getBoolean(DATA_SCROLLED_TO_END, false);
		} else {
			super.onRestoreInstanceState(state);
		}
	}
	
	public boolean isScrolledToEnd() {
		return scrolledToEnd;
	}

	public static interface OnBottomReachedListener {
        public void onBottomReached();
    }

}
