/*
 * Draws a ring around an animated mark: a two-legged check when the status is ok, otherwise a
 * cross of two diagonal lines. Each draw works out elapsed milliseconds since systemTimeAtStart,
 * maps them through clamped linear interpolation to the present end points of each line, and posts
 * a redraw a few milliseconds later while under one second. ok is read on every draw, so it picks
 * which mark is drawn; startAnimation resets the clock so the next draw starts timing.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import dk.daldelia.android.R;

public class CircleCheckView extends ImageView {

	private static final float DEFAULT_CIRCLEVIEW_STROCKE_WIDTH = 3f;
	private static final float DEFAULT_CIRCLEVIEW_KISS_FACTOR = 2.5f;

	private final int maginToStroke = 1;
	private Path path = new Path();
	/**
	 * 0 means start timing at the next draw; -1 makes elapsed time so large that every line is
	 * drawn complete at once; Long.MAX_VALUE makes it negative, so lines stay at their start
	 * points.
	 */
	private long systemTimeAtStart = 0l;

	private float strokeWidth;
	private int colorIdBase;
	private int colorIdAccept;
	private int colorIdRejected;
	private float marginCircle;
	private Paint paint = new Paint();
	private static final float CROSS_LINE_ANIMATION_DURATION = 200f;
	private static final float CROSS_LINE_SECOND_ANIMATION_START_OFFSET = 500f;
	private static final float CROSS_LINE_FIRST_ANIMATION_START_OFFSET = 100f;
	private static final int ANIMATION_TIME = 1000;

	private boolean ok;
	private static final int FRAME_RATE = 6;
	private Handler handler;
	/**
	 * Each invalidate leads to another onDraw, which posts this again until the animation time has
	 * passed.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			invalidate();
		}
	};

	public CircleCheckView(Context context) {
		this(context, null);
	}

	public CircleCheckView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.circleViewStyle);
	}

	public CircleCheckView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A no-argument Handler binds to the looper of the thread building the view, where the
		// frame runnable then runs.
		handler = new Handler();

		float dpScale = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleView, defStyle, 0);

		colorIdBase = a.getInt(R.styleable.CircleView_stroke_color, getResources().getColor(R.color.textColorPrimary));
		colorIdAccept = Color.BLACK;
		colorIdRejected = Color.GRAY;
		strokeWidth = a.getDimension(R.styleable.CircleView_stroke_width, DEFAULT_CIRCLEVIEW_STROCKE_WIDTH * dpScale);
		// show_check defaults to true, so the finished mark is shown without animating.
		if (a.getBoolean(R.styleable.CircleView_show_check, true))
			systemTimeAtStart = -1;
		else
			systemTimeAtStart = Long.MAX_VALUE;
		paint.setColor(colorIdAccept);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		a.recycle();
		// Half the stroke keeps the ring inside the bounds, plus a density-scaled gap; a 3dp
		// stroke at density 2 gives 3 + 5 = 8 px.
		marginCircle = (strokeWidth / 2f) + DEFAULT_CIRCLEVIEW_KISS_FACTOR * dpScale;
	}

	public void setStatusOk(boolean value) {
		this.ok = value;
	}

	public void startAnimation() {
		systemTimeAtStart = 0l;
		invalidate();
	}

	public void reset() {
		systemTimeAtStart = Long.MAX_VALUE;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The clock starts at the first draw after startAnimation, not at the call itself.
		if (systemTimeAtStart == 0) {
			systemTimeAtStart = System.currentTimeMillis();
		}

		long diffTime = System.currentTimeMillis() - systemTimeAtStart;

		// Height 100 with an 8 px margin gives 50 - 8 - 1 = 41.
		float radius = getHeight() / 2 - marginCircle - maginToStroke;

		if (!ok) {
			float mid = getHeight() / 4;
			float right = getWidth() - mid;
			float bot = getHeight() - mid;

			float leftBot = getHeight() - mid;
			float topRight = getWidth() - mid;
			// The first cross line grows from 100 to 300 ms and the second from 500 to 700 ms; at
			// 200 ms the ratio is 0.5, so the line reaches halfway from (mid, mid) to (right,
			// bot).
			float ratio = (diffTime - CROSS_LINE_FIRST_ANIMATION_START_OFFSET) / CROSS_LINE_ANIMATION_DURATION;
			float endX = getRatioValue(mid, right, ratio);
			float endY = getRatioValue(mid, bot, ratio);
			paint.setColor(colorIdRejected);
			canvas.drawLine(mid, mid, endX, endY, paint);
			if (diffTime > CROSS_LINE_SECOND_ANIMATION_START_OFFSET) {
				float ratio2 = (diffTime - CROSS_LINE_SECOND_ANIMATION_START_OFFSET) / CROSS_LINE_ANIMATION_DURATION;
				canvas.drawLine(mid, leftBot, getRatioValue(mid, topRight, ratio2), getRatioValue(leftBot, mid, ratio2), paint);
			}
		} else {
			// Check points lie on a 238-unit grid scaled to the width; width 476 gives factor 2,
			// so the first leg runs from (margin+84, margin+184) toward (margin+196, margin+368).
			float factor = getWidth() / 238f;

			float leftXstart = marginCircle + factor * 42f;
			float leftYStart = marginCircle + factor * 92f;

			float topX = marginCircle + factor * 98f;
			float topY = marginCircle + factor * 184f;

			float rightX = marginCircle + factor * 205f;
			float rightY = marginCircle + factor * 2f;

			// The first leg grows from 100 to 250 ms; at 175 ms the ratio is 0.5.
			float ratio = (float) (diffTime - 100) / (float) 150f;
			float endX = getRatioValue(leftXstart, topX, ratio);
			float endY = getRatioValue(leftYStart, topY, ratio);

			paint.setColor(colorIdAccept);
			canvas.drawLine(leftXstart, leftYStart, endX, endY, paint);

			if (diffTime > 250) {

				// The first leg is complete past 250 ms, so the second starts at its end; from 250
				// to 300 ms the ratio is negative and the leg has zero length, then it grows until
				// 500 ms.
				float ratio2 = (float) (diffTime - 300) / (float) 200f;
				float end2X = getRatioValue(endX, rightX, ratio2);
				float end2Y = getRatioValue(endY, rightY, ratio2);
				canvas.drawLine(endX, endY, end2X, end2Y, paint);
				// A band four stroke widths wide around the second leg is clipped out, and
				// this is done before the ring is drawn.
				path.moveTo(endX - strokeWidth * 2f, endY);
				path.lineTo(endX + strokeWidth * 2f, endY);
				path.lineTo(end2X + strokeWidth * 2f, end2Y);
				path.lineTo(end2X - strokeWidth * 2f, end2Y);
				path.lineTo(endX - strokeWidth * 2f, endY);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					canvas.clipOutPath(path);
				} else {
					canvas.clipPath(path, Region.Op.XOR);
				}
			}
		}

		paint.setColor(colorIdBase);
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
		// Frames repeat about every FRAME_RATE ms until ANIMATION_TIME ms have passed.
		if (diffTime < ANIMATION_TIME) {
			handler.postDelayed(runnable, FRAME_RATE);
		}
	}

	/**
	 * Clamped linear interpolation: from 10 to 30, a ratio of 0.25 gives 15, and 1.4 gives 30.
	 */
	private float getRatioValue(float startValue, float endValue, float ratio) {
		if (ratio > 1) {
			return endValue;
		} else if (ratio < 0) {
			return startValue;
		}

		return startValue + ((endValue - startValue) * ratio);
	}
}
