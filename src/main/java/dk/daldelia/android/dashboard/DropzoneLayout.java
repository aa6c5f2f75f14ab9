/*
 * A layout holding a scrollable drop list and a cancel drop target, which auto-scrolls the list
 * while a drag hovers near its top or bottom edge. onFinishInflate looks up the child views and
 * wires a DropzoneScroller to the scroll view's drag listener, so the children must already be
 * inflated. setDropzoneAdapter uses the list found there, so it must be called after inflation.
 * The scroller reports its state back through scrolling(), which is forwarded to the adapter.
 */
package dk.daldelia.android.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.RelativeLayout;

import dk.daldelia.android.dashboard.widget.DropzoneScroller;
import dk.daldelia.android.ui.dragdrop.DropTargetListener;
import dk.daldelia.android.ui.dragdrop.DropzoneAdapter;
import dk.daldelia.android.ui.dragdrop.DropzoneDragListener;
import dk.daldelia.android.widget.WidgetList;

public class DropzoneLayout extends RelativeLayout implements
		DropzoneScroller.Callback {

	private final static String TAG = DropzoneLayout.class
			.getSimpleName();

	/**
	 * Passed to the DropzoneScroller as its scroll duration.
	 */
	private final static int DROPZONE_SCROLL_DURATION = 500;

	private WidgetList mDropzoneListview;

	private DropzoneAdapter mDropzoneAdapter;

	public DropzoneLayout(Context context) {
		this(context, null);
	}

	public DropzoneLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DropzoneLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mDropzoneListview = (WidgetList) findViewById(R.id.dropzoneListview);
		final View scrollview = findViewById(R.id.dropzoneScrollview);
		// The scroller is held only by the drag listener below, which captures it.
		final DropzoneScroller mDropzoneScroller = new DropzoneScroller(
				DROPZONE_SCROLL_DURATION, scrollview, mDropzoneListview, this);

		scrollview.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				int action = event.getAction();
				Log.d(TAG, String.format(
						"mDropzoneRecyclerView onDrag action: %s", action));
				switch (action) {
					case DragEvent.ACTION_DRAG_LOCATION:
						float dropZoneHeight = v.getHeight();
						// Each edge band is 10% of the view height; for a 600 px view the list
						// scrolls forward below y=540 and backward above y=60.
						float scrollAreaHeight = dropZoneHeight * 0.1f;

						float scrollDownArea = dropZoneHeight - scrollAreaHeight;
						float scrollUpArea = scrollAreaHeight;

						Log.d(TAG, String.format(
								"ACTION_DRAG_LOCATION, x: %s,y: %s",
								event.getX(), event.getY()));

						Log.d(TAG, String.format(
								"ACTION_DRAG_LOCATION, scrollArea: %s",
								scrollDownArea));

						// The bottom band scrolls forward and the top band backward. Anywhere between stops
						// scrolling.
						if (event.getY() > scrollDownArea) {
							mDropzoneScroller.startScrolling(DropzoneScroller.DIRECTION_FORWARD);
						} else if (event.getY() < scrollUpArea) {
							mDropzoneScroller.startScrolling(DropzoneScroller.DIRECTION_BACKWARD);
						} else {
							mDropzoneScroller.stopScrolling();
						}
						// Location events are consumed so the scroller keeps getting position
						// updates during the drag.
						return true;

					case DragEvent.ACTION_DRAG_EXITED:
					case DragEvent.ACTION_DROP:
					// Scrolling stops once the drag leaves, drops or ends, so the list does not
					// keep moving afterwards.
					case DragEvent.ACTION_DRAG_ENDED:
						mDropzoneScroller.stopScrolling();
						return false;
					case DragEvent.ACTION_DRAG_STARTED:
						// Accepting DRAG_STARTED is what makes the view receive the later location
						// and exit events of this drag.
						return true;
					default:
						return false;
				}
			}
		});
	}

	public void setDropzoneAdapter(DropzoneAdapter dropzoneAdapter,
								   DropzoneDragListener.ParentDragListener parentDragListener) {
		mDropzoneAdapter = dropzoneAdapter;
		mDropzoneListview.setWidgetListAdapter(dropzoneAdapter);
		// The cancel area accepts the start, location and drop of any drag through these
		// overrides, each of which returns true.
		findViewById(R.id.dropzoneCancel).setOnDragListener(
				new DropzoneDragListener(getContext(), parentDragListener,
						new DropTargetListener() {

							@Override
							public boolean dragActionDrop(View v,
														  DragEvent evt) {
								return true;
							}

							@Override
							public boolean dragActionStarted(View v,
															 DragEvent evt) {
								return true;
							}
						}) {

					@Override
					protected boolean dragActionLocation() {
						return true;
					}
				});
	}

	@Override
	public void scrolling(boolean scrolling) {
		// Guarded because the scroller can report before an adapter has been set.
		if (mDropzoneAdapter != null) {
			mDropzoneAdapter.setScrolling(scrolling);
		}
	}
}
