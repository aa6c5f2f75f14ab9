/*
 * Shows a bitmap cropped to a circle inside a stroked ring, using either a contact photo or a
 * default icon drawn smaller and centred. The chosen bitmap is redrawn into a view-sized bitmap
 * and set as a clamp shader, so filling a circle paints the round picture; this is redone on size
 * change and whenever the bitmap changes. Photos are found by contact Uri or by phone number: the
 * request is posted to one shared background thread, the number is resolved there to a contact
 * lookup Uri, and ImageLoaderV2 decodes the photo through processBitmap. Runnables posted while
 * the view is detached are queued and re-posted once it is attached.
 */
package dk.daldelia.android.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import dk.daldelia.android.R;
import dk.daldelia.android.util.ImageLoaderV2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CircleView extends AppCompatImageView {

	private static final float DEFAULT_CIRCLEVIEW_STROKE_WIDTH = 3f;
	private static final float DEFAULT_CIRCLEVIEW_KISS_FACTOR = 2.5f;
	private static final float DEFAULT_CIRCLEVIEW_SCALE = 0.7f;
	private static final int DEFAULT_CIRCLEVIEW_DRAWABLE_ID = R.raw.icon_snapcash_flow;

	private BitmapShader shader;
	/**
	 * Size of the default icon as a fraction of the view; a contact photo ignores it.
	 */
	private float scaleFactor;

	private Paint paint = new Paint();
	/**
	 * Null means the default icon is shown.
	 */
	private Bitmap contactBitmap;
	private final Paint paintBitmap = new Paint();

	private final int maginToStroke = 1;
	private Bitmap defaultBitmap;
	private float marginCircle;

	/**
	 * Static, so one lookup thread is shared by every instance. Each view has its own loader, which
	 * resets that view.
	 */
	private static Handler handler;
	private ImageLoaderV2 imageLoader;
	private boolean attached;
	/**
	 * Filled by post while detached and drained in order on attach.
	 */
	private List<Runnable> postQueue = new ArrayList<Runnable>();
	/**
	 * Id of the last requested photo, compared by testAndClear.
	 */
	private String currentId;

	public CircleView(Context context) {
		this(context, null);
	}

	public CircleView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.circleViewStyle);
		if (isInEditMode())
			return;
	}

	public CircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		float dpScale = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleView, defStyle, 0);

		// The src_id drawable is used if given; otherwise the built-in raw resource is decoded.
		BitmapDrawable drawable = (BitmapDrawable) a.getDrawable(R.styleable.CircleView_src_id);
		if (drawable != null)
			defaultBitmap = drawable.getBitmap();
		if (defaultBitmap == null) {
			defaultBitmap = BitmapFactory.decodeResource(getResources(), DEFAULT_CIRCLEVIEW_DRAWABLE_ID);
		}
		scaleFactor = a.getFloat(R.styleable.CircleView_scale, DEFAULT_CIRCLEVIEW_SCALE);

		int colorIdBase = a.getInt(R.styleable.CircleView_stroke_color, getResources().getColor(R.color.textColorPrimary));
		float strokeWidth = a.getDimension(R.styleable.CircleView_stroke_width, DEFAULT_CIRCLEVIEW_STROKE_WIDTH * dpScale);
		paintBitmap.setAntiAlias(true);
		paint.setColor(colorIdBase);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		a.recycle();
		marginCircle = (strokeWidth / 2f) + DEFAULT_CIRCLEVIEW_KISS_FACTOR * dpScale;

		// At construction the width is still 0, so the shader gets the unscaled bitmap until
		// onSizeChanged rebuilds it.
		updateRoundedImageShader();
		setupImageLoader();
	}

	private void updateRoundedImageShader() {
		shader = new BitmapShader(clipBitmap(getBitmap()), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paintBitmap.setShader(shader);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The shader is in view coordinates, so the filled circle shows the centre of the prepared
		// bitmap, and the ring is stroked over its edge.
		float radius = getHeight() / 2f - marginCircle - maginToStroke;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paintBitmap);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
	}

	private Bitmap clipBitmap(Bitmap bitmap) {
		Bitmap output;

		if (getWidth() > 0) {
			// Width 200 with scale 0.7 gives margin 30 and a 140 px image, centred as 30 + 140 +
			// 30; the width-based margin is used on both axes.
			int margin = (int) ((1f - getScaleFactor()) * (float) getWidth());
			margin = margin / 2;
			output = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint();
			paint.setAntiAlias(true);

			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (getWidth() * getScaleFactor()), (int) (getHeight() * getScaleFactor()), false);
			canvas.drawBitmap(scaledBitmap, margin, margin, paint);
		} else {
			// Before layout the bitmap is used as is.
			output = bitmap;
		}

		return output;
	}

	private float getScaleFactor() {
		// A contact photo fills the whole circle; only the default icon is shrunk.
		return contactBitmap == null ? scaleFactor : 1f;
	}

	public void reset() {
		contactBitmap = null;
		updateRoundedImageShader();
		invalidate();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		contactBitmap = bm;
		updateRoundedImageShader();
		invalidate();
	}

	private Bitmap getBitmap() {
		return contactBitmap == null ? defaultBitmap : contactBitmap;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateRoundedImageShader();
	}

	private void setupImageLoader() {
		// Created once, lazily, by whichever instance comes first; its looper belongs to a
		// background thread.
		if (handler == null) {
			HandlerThread thread = new HandlerThread("ContactLookupThread");
			thread.start();
			handler = new Handler(thread.getLooper());
		}
		if (imageLoader == null) {
			(imageLoader = new ImageLoaderV2(getContext()) {
				@Override
				protected Bitmap processBitmap(Object data) {
					Bitmap bm = null;
					// Only Uri data is decoded; any other data, including null, gives no bitmap.
					if (data != null && data instanceof Uri) {
						// The final true asks for a high-resolution photo when one exists; a null
						// stream means the contact has none.
						try (InputStream x = ContactsContract.Contacts.openContactPhotoInputStream(CircleView.this.getContext().getContentResolver(), (Uri) data, true)) {
							if (x != null)
								bm = BitmapFactory.decodeStream(x);
						} catch (IOException e) {
							// Only closing can fail; the decoded photo is kept.
						}
					}
					return bm;
				}

				@Override
				protected void bitmapAndDefaultAreNull() {
					// This goes through the overridden post, so the reset to the default icon
					// waits for attach when the view is detached.
					CircleView.this.post(new Runnable() {
						@Override
						public void run() {
							CircleView.this.reset();
						}
					});
				}

			}).setImageFadeIn(false);
		}
	}

	public void loadImage(final Uri receiverUri) {
		// Clears only when the id changes, so binding the same contact again keeps the shown
		// photo.
		testAndClear(receiverUri == null ? null : receiverUri.toString());
		setupImageLoader();

		// The loader call is made on the shared lookup thread, not the UI thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				imageLoader.loadImage(receiverUri, CircleView.this, true);
			}
		});
	}

	private void testAndClear(String id) {
		setupImageLoader();
		// The ids are compared by content. A null id always clears.
		if (id == null || !TextUtils.equals(currentId, id)) {
			imageLoader.clearImage(this);
		}
		this.currentId = id;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		// Each queued runnable is handed to the real view queue and removed, keeping the original
		// order.
		Iterator<Runnable> it = postQueue.iterator();
		while (it.hasNext()) {
			super.post(it.next());
			it.remove();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		super.onDetachedFromWindow();
	}

	@Override
	public boolean post(Runnable action) {
		if (attached) {
			return super.post(action);
		}
		// Reports success although the runnable only runs after the next attach.
		postQueue.add(action);
		return true;
	}

	public void loadImageFromPhoneNumber(final String number) {
		testAndClear(number);
		// A null or empty number only clears the image; no lookup is posted.
		if (!TextUtils.isEmpty(number)) {
			setupImageLoader();
			handler.post(new Runnable() {
				@Override
				public void run() {
					imageLoader.loadImage(fetchContactLookupUri(number), CircleView.this, true);
				}
			});
		}
	}

	/**
	 * Runs on the lookup thread. When several contacts match, the last row wins; no match or a
	 * null cursor returns null.
	 */
	private Uri fetchContactLookupUri(String phoneNumber) {
		Uri contactLookupUri = null;

		ContentResolver cr = getContext().getContentResolver();
		Uri theUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		String[] projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME, BaseColumns._ID, ContactsContract.PhoneLookup.LOOKUP_KEY };
		Cursor c = cr.query(theUri, projection, null, null, null);

		Long contactId = null;
		String lookupKey = null;
		if (c != null) {
			while (c.moveToNext()) {
				lookupKey = c.getString(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup.LOOKUP_KEY));
				contactId = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
			}
			c.close();
		}
		if (contactId != null && lookupKey != null) {
			contactLookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
		}

		return contactLookupUri;
	}

}
