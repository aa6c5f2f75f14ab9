package dk.daldelia.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads images over HTTP and, when both reference sizes are positive, scales them before they
 * enter the image cache.
 */
public class WebImageLoaderWithCache extends ImageLoader {
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int SO_TIMEOUT = 5000;
	final int imageWidth;
	final int imageHeight;

	private WebImageLoaderWithCache(Context context, int imageWidth, int imageHeight) {
		super(context);
		addImageCache();
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	@Override
	protected void bitmapAndDefaultAreNull() {
	}
	
	@Override
	protected Bitmap processBitmap(Object data) {
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), SO_TIMEOUT);

		// The string form of data is used as the URL.
		final HttpGet httpGet = new HttpGet(data.toString());
		try {
			final HttpResponse response = httpClient.execute(httpGet);
			final int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 yields null.
			if (statusCode != HttpStatus.SC_OK) {
				Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + data.toString());
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				return null;
			}

			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					// decodeStream returns null for undecodable data. When scaling is on,
					// getHeight then throws and the catch below returns null.
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					// createScaleFromPxImageLoader passes height 0, so its images are returned
					// unscaled.
					if (imageWidth > 0 && imageHeight > 0) {
						int scaledHeight = 0;
						int scaledWidth = 0;
						// Portrait images are fitted to the height, all others to the width,
						// keeping the aspect ratio. For example, 400x800 with reference 200 gives
						// 100x200.
						if (bitmap.getHeight() > bitmap.getWidth() && imageHeight > 0) {
							scaledHeight = imageHeight;
							float factor = (float) imageHeight / (float) bitmap.getHeight(); 
							scaledWidth = (int) (bitmap.getWidth() * factor);
						} else if (imageWidth > 0) {
							scaledWidth = imageWidth;
							float factor = (float) imageWidth / (float) bitmap.getWidth(); 
							scaledHeight = (int) (bitmap.getHeight() * factor);
						}
						// Truncation can yield 0: a 1000x1 image fitted to width 100 gets height 0
						// and is left unscaled.
						if (scaledWidth > 0 && scaledHeight > 0) {
							bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
						}
					}
					return bitmap;
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					// Releases the connection after the stream is closed, on every path out of the
					// try.
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			// Could provide a more explicit error message for IOException or IllegalStateException
			httpGet.abort();
			// Every failure aborts the request and ends with a null result.
			Log.e("ImageDownloader", "Something went wrong while retrieving bitmap from " + data.toString() + e.toString());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}

	/**
	 * Creates a new ImageLoader that scales downloaded images to a reference
	 * width / height given in dp.
	 *
	 * @param context The context used for the image cache and display metrics.
	 * @param referenceDpi The reference width/height in dp.
	 * @return new instance
	 */
	public static WebImageLoaderWithCache createScaleFromDpiImageLoader(Context context, int referenceDpi) {
		int referenceSize = convertDpToPixel(context.getResources(), referenceDpi);
		return new WebImageLoaderWithCache(context, referenceSize, referenceSize);
	}

	/**
	 * Creates a new ImageLoader with a reference width in pixels and no
	 * reference height.
	 *
	 * @param context The context used for the image cache.
	 * @param referenceWidth The reference width in Pixels.
	 * @return new instance
	 */
	public static WebImageLoaderWithCache createScaleFromPxImageLoader(Context context, int referenceWidth) {
		return new WebImageLoaderWithCache(context, referenceWidth, 0);
	}

	private static int convertDpToPixel(Resources resources, float dp) {
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Converts dp to px with densityDpi/160, e.g. 48 dp at 320 dpi gives 96 px.
		return (int) (dp * (metrics.densityDpi / 160f));
	}
}
