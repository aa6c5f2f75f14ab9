/*
 * Cross-fades images that fill this layout as a paged view moves, using three stacked image views
 * for the previous, current and next position. A BackgroundResourceProvider gives an image id for
 * each direction and position and turns an id into a bitmap. The neighbour images go through an
 * ImageLoader whose decoding calls the provider, while the current image is decoded directly.
 * onBackgroundSelected settles on a position and, on a move of one or two steps, rotates the three
 * views so images already loaded are reused. onProgress fades a neighbour in, or the current view
 * out, during a swipe, and the provider must be set before either is called.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import dk.daldelia.android.util.ImageLoader;

public class BackgroundSwitcher extends FrameLayout {
	/**
	 * One shared params instance, so every image view fills the frame.
	 */
	private static final LayoutParams LAYOUT_PARAMS = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	public static enum Direction {
		UNKNOWN, NEXT, PREVIOUS
	}

	public interface BackgroundResourceProvider {
		String getResourceId(Direction direction, int position);

		Bitmap processBitmap(String data);
	}

	/**
	 * Starts far from any real page, so the first non-negative position takes the full reload
	 * branch.
	 */
	private int currentPosition = -3;
	private BackgroundResourceProvider backgroundResourceProvider;
	/**
	 * Tracks which neighbour onProgress last raised, so the z-order change runs once per swipe
	 * direction.
	 */
	private Direction direction = Direction.UNKNOWN;
	private ImageView previousBackground;
	private ImageView nextBackground;
	private ImageView currentBackground;
	private ImageLoader imageLoader;

	public BackgroundSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);

		// FrameLayout draws later children on top, so the current view, added last, starts above
		// both neighbours; all three start at alpha 0.
		addView(previousBackground = createImageView(context));
		addView(nextBackground = createImageView(context));
		addView(currentBackground = createImageView(context));

		// Neighbour decoding is routed back to the provider, so a load started before the provider
		// is set would fail.
		imageLoader = new ImageLoader(context) {
			@Override
			protected Bitmap processBitmap(Object data) {
				return backgroundResourceProvider.processBitmap((String) data);
			}

			@Override
			protected void bitmapAndDefaultAreNull() {
				// Do nothing
			}
		};
		imageLoader.addImageCache();
	}

	private ImageView createImageView(Context context) {
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(LAYOUT_PARAMS);
		imageView.setAlpha(0f);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return imageView;
	}

	/**
	 * Sets the provider and immediately shows the given position, so this is the call that must
	 * come first.
	 */
	public void setBackgroundResourceProvider(BackgroundResourceProvider backgroundResourceProvider, int position) {
		this.backgroundResourceProvider = backgroundResourceProvider;
		onBackgroundSelected(position);
	}

	private BackgroundResourceProvider checkBackgroundResourceProvider() {
		if (backgroundResourceProvider == null) {
			throw new IllegalStateException("backgroundResourceProvider is not set");
		}
		return backgroundResourceProvider;
	}

	public void onBackgroundSelected(int position) {
		checkBackgroundResourceProvider();

		// Same position only clears the swipe direction; no image is reloaded.
		if (position == currentPosition) {
			direction = Direction.UNKNOWN;
			return;
		} else if (position == currentPosition + 1) {
			/*
			 * When the user swipes to the next page, we switch the previousBackground with currentBackground and switch nextBackground with previousBackground (which is not used at the moment). This enables us to use
			 * onProgress() with the previousBackground without having to change the background before the progress moves back to 0/start.
			 * 
			 * The above also applies to PREVIOUS direction.
			 */
			ImageView temp = previousBackground;
			previousBackground = currentBackground;
			currentBackground = nextBackground;
			nextBackground = temp;
			// Example: at 4 with views A,B,C as prev,cur,next, selecting 5 makes B previous, C
			// current and A next, and only position 6 is fetched into A.
			setNextBackground(position);
		} else if (position == currentPosition - 1) {
			ImageView temp = nextBackground;
			nextBackground = currentBackground;
			currentBackground = previousBackground;
			previousBackground = temp;
			setPreviousBackground(position);
		} else if (position == currentPosition + 2) {
			// For a jump of two, the old next already holds the new previous page, so it is
			// swapped into that slot and only current and next are fetched.
			ImageView temp = previousBackground;
			previousBackground = nextBackground;
			nextBackground = temp;
			setCurrentBackground(position);
			setNextBackground(position);
		} else if (position == currentPosition - 2) {
			ImageView temp = nextBackground;
			nextBackground = previousBackground;
			previousBackground = temp;
			setCurrentBackground(position);
			setPreviousBackground(position);
		} else {
			// Any other jump has no reusable neighbour, so all three images are fetched.
			setPreviousBackground(position);
			setCurrentBackground(position);
			setNextBackground(position);
		}

		// The new current view may still carry a partial alpha from onProgress, so it is forced
		// fully visible.
		currentBackground.setAlpha(1f);
		direction = Direction.UNKNOWN;
		currentPosition = position;
	}

	/**
	 * The offset is a fraction from 0 to 1 between this position and the one after.
	 */
	public void onProgress(int position, float positionOffset) {
		checkBackgroundResourceProvider();

		// Zero offset means resting on a page, where onBackgroundSelected already set the views.
		if (positionOffset == 0d) {
			return;
		} else if (currentPosition == position) {
			// Moving forward, the next view is raised once and its alpha follows the offset, e.g.
			// 0.3 makes it 30% visible over the current image.
			nextBackground.setAlpha(positionOffset);

			if (direction != Direction.NEXT) {
				nextBackground.getParent().requestLayout();
				nextBackground.bringToFront();
				direction = Direction.NEXT;
			}
		} else {
			// Moving back, previous is put under current at full alpha, and current is faded to
			// the offset, so an offset near 0 shows mostly the previous page.
			if (direction != Direction.PREVIOUS) {
				previousBackground.bringToFront();
				currentBackground.bringToFront();
				previousBackground.setAlpha(1f);
				direction = Direction.PREVIOUS;
			}
			currentBackground.setAlpha(positionOffset);
		}
	}

	private void setPreviousBackground(int currentPosition) {
		checkBackgroundResourceProvider();

		// An empty id leaves the view showing whatever it held.
		String imagePath = backgroundResourceProvider.getResourceId(Direction.PREVIOUS, currentPosition);
		if (TextUtils.isEmpty(imagePath)) {
			return;
		}
		imageLoader.loadImage(imagePath, previousBackground);
	}

	private void setCurrentBackground(int currentPosition) {
		checkBackgroundResourceProvider();

		String imagePath = backgroundResourceProvider.getResourceId(Direction.UNKNOWN, currentPosition);
		if (TextUtils.isEmpty(imagePath)) {
			return;
		}
		// Decoded synchronously through the provider, unlike the neighbours; a null bitmap leaves
		// the current view unchanged.
		Bitmap imageBitmap = backgroundResourceProvider.processBitmap(imagePath);
		if (imageBitmap == null) {
			return;
		}
		this.currentPosition = currentPosition;
		currentBackground.setImageBitmap(imageBitmap);
		currentBackground.setAlpha(1f);
	}

	private void setNextBackground(int currentPosition) {
		checkBackgroundResourceProvider();

		String imagePath = backgroundResourceProvider.getResourceId(Direction.NEXT, currentPosition);
		if (TextUtils.isEmpty(imagePath)) {
			return;
		}
		imageLoader.loadImage(imagePath, nextBackground);
	}
}
