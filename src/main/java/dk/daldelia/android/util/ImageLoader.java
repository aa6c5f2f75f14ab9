package dk.daldelia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps into image views off the main thread. Subclasses say how a bitmap is made from
 * the data (processBitmap); with addImageCache the results are kept in the shared ImageCache,
 * keyed by the data's string form. Only the latest request of a view is shown in it.
 */
public abstract class ImageLoader {
    private static final String TAG = ImageLoader.class.getSimpleName();
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    protected final Context mContext;
    private ImageCache mImageCache;
    private final Map<ImageView, Object> mPendingRequests = new WeakHashMap<ImageView, Object>();

    public ImageLoader(Context context) {
        mContext = context;
    }

    /**
     * Keeps the loaded bitmaps in the shared memory cache.
     */
    public void addImageCache() {
        mImageCache = ImageCache.getInstance();
    }

    /**
     * Shows the bitmap for the data in the view: at once when cached, else when processBitmap has
     * made it in the background.
     */
    public void loadImage(final Object data, final ImageView imageView) {
        final Bitmap cached = getFromCache(data);
        if (cached != null) {
            cancel(imageView);
            imageView.setImageBitmap(cached);
            return;
        }
        registerRequest(imageView, data);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                process(data, imageView);
            }
        });
    }

    /**
     * Makes the bitmap on the calling thread and hands it to the view's thread. A null bitmap
     * (there is no default image) goes to bitmapAndDefaultAreNull.
     */
    void process(final Object data, final ImageView imageView) {
        final Bitmap bitmap = processBitmap(data);
        if (bitmap == null) {
            bitmapAndDefaultAreNull();
            return;
        }
        if (mImageCache != null && data != null) {
            mImageCache.addBitmapToCache(String.valueOf(data), bitmap);
        }
        imageView.post(new Runnable() {
            @Override
            public void run() {
                // A later request or a clear for the same view wins over this result.
                synchronized (mPendingRequests) {
                    if (!mPendingRequests.containsKey(imageView) || mPendingRequests.get(imageView) != data) {
                        return;
                    }
                    mPendingRequests.remove(imageView);
                }
                setImageBitmap(imageView, bitmap);
            }
        });
    }

    Bitmap getFromCache(Object data) {
        return mImageCache == null || data == null ? null : mImageCache.getBitmapFromMemCache(String.valueOf(data));
    }

    void registerRequest(ImageView imageView, Object data) {
        synchronized (mPendingRequests) {
            mPendingRequests.put(imageView, data);
        }
    }

    void cancel(ImageView imageView) {
        synchronized (mPendingRequests) {
            mPendingRequests.remove(imageView);
        }
    }

    void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Decodes an image from the app's assets; the directory "" is the assets root. Null when the
     * asset is missing or no image.
     */
    public static Bitmap getBitmapFromAsset(Context context, String directory, String name) {
        String path = directory == null || directory.isEmpty() ? name : directory + "/" + name;
        try {
            InputStream in = context.getAssets().open(path);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "no image asset " + path, e);
            return null;
        }
    }

    /**
     * Makes the bitmap for the data; runs on a background thread. Null when there is none.
     */
    protected abstract Bitmap processBitmap(Object data);

    /**
     * Called when processBitmap gave no bitmap and there is no default image to show instead.
     */
    protected abstract void bitmapAndDefaultAreNull();
}
