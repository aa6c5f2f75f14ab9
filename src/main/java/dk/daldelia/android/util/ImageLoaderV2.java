package dk.daldelia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

/**
 * ImageLoader that can fade the loaded image in, load on the calling thread and clear a view.
 */
public abstract class ImageLoaderV2 extends ImageLoader {
    private static final int FADE_IN_TIME = 200;

    private boolean mFadeInBitmap = true;

    public ImageLoaderV2(Context context) {
        super(context);
    }

    /**
     * Whether a loaded image fades in (the default) or shows at once.
     */
    public ImageLoaderV2 setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
        return this;
    }

    /**
     * Like loadImage(Object, ImageView); with inCallingThread the bitmap is made right here, for
     * callers that already run on a worker thread, and handed to the view's thread.
     */
    public void loadImage(final Object data, final ImageView imageView, boolean inCallingThread) {
        if (!inCallingThread) {
            loadImage(data, imageView);
            return;
        }
        final Bitmap cached = getFromCache(data);
        if (cached != null) {
            cancel(imageView);
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    setImageBitmap(imageView, cached);
                }
            });
            return;
        }
        registerRequest(imageView, data);
        process(data, imageView);
    }

    /**
     * Drops a pending load for the view and clears its image.
     */
    public void clearImage(ImageView imageView) {
        cancel(imageView);
        imageView.setImageBitmap(null);
    }

    @Override
    void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (!mFadeInBitmap) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
                new ColorDrawable(Color.TRANSPARENT),
                new BitmapDrawable(mContext.getResources(), bitmap) });
        imageView.setImageDrawable(transition);
        transition.startTransition(FADE_IN_TIME);
    }
}
