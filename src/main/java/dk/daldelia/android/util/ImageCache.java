package dk.daldelia.android.util;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.collection.LruCache;

import dk.daldelia.android.Utils;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;

/**
 * In-memory image cache.
 * Mem size available for caching is 30% of the memory limit for a VM.
 */
public class ImageCache {

    //  Constants

    private static final String TAG = "ImageCache";

    /**
     * Fraction of Runtime.maxMemory(); calculateMemCacheSize accepts 0.05 to 0.8 only.
     */
    public static final float MEM_SIZE = 0.3f;

    //  Fields

    private static ImageCache instance;
    private LruCache<String, Bitmap> mMemoryCache;

    //  Constructor

    private ImageCache(float memCacheSizePercent) {
        init(memCacheSizePercent);
    }

    //  Singleton

    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache(MEM_SIZE);
        }
        return instance;
    }

    //  Helper methods

    /**
     * Initialize the cache.
     */
    private void init(float memCacheSizePercent) {
        // Example: with maxMemory 256 MB, 0.3 * 268435456 / 1024 rounds to 80531 KB.
        int memCacheSize = calculateMemCacheSize(memCacheSizePercent);
        Log.d(TAG, "Memory cache created (size = " + memCacheSize + ")");
        mMemoryCache = new LruCache<String, Bitmap>(memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                int bitmapSize = getBitmapSize(bitmap) / 1024;
                // Bitmaps under 1 KB count as 1, so every entry uses up capacity in the same KB
                // units as the maximum.
                return bitmapSize == 0 ? 1 : bitmapSize;
            }
        };
        // On an agreement change the singleton is dropped and the next getInstance builds an empty
        // cache. Code still holding the old instance keeps using it, and every new cache registers
        // one more listener.
        GenericListener.registerListener(new OnAgreementChangedListener() {
            @Override
            public void agreementChanged() {
                instance = null;
            }
        }, OnAgreementChangedListener.class);
    }

    /**
     * Adds a bitmap to the memory cache.
     *
     * @param data The unique identifier for the bitmap
     * @param value The bitmap to store
     */
    public void addBitmapToCache(String data, Bitmap value) {
        if (data == null || value == null) {
            return;
        }

        // Add to memory cache
        if (mMemoryCache != null && mMemoryCache.get(data) == null) {
            // Only reached when the key is absent, so an existing entry is never replaced. The get
            // also marks that entry as most recently used.
            mMemoryCache.put(data, value);
        }
    }

    /**
     * Get from memory cache.
     *
     * @param data Unique identifier for which item to get
     * @return The bitmap if found in cache, null otherwise
     */
    public Bitmap getBitmapFromMemCache(String data) {
        if (mMemoryCache != null) {
            final Bitmap memBitmap = mMemoryCache.get(data);
            if (memBitmap != null) {
                Log.d(TAG, "Memory cache hit");
                return memBitmap;
            }
        }
        return null;
    }

    /**
     * Get the size in bytes of a bitmap.
     *
     * @param bitmap
     * @return size in bytes
     */
    public static int getBitmapSize(Bitmap bitmap) {
        // getByteCount where available; before it, row bytes times height gives the same byte
        // count.
        if (Utils.hasHoneycombMR1()) {
            return bitmap.getByteCount();
        }
        // Pre HC-MR1
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public static int calculateMemCacheSize(float memCacheSizePercent) {
        // Memory cache should be at least 5% but no more than 80% of available memory.
        if (memCacheSizePercent < 0.05f || memCacheSizePercent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                    + "between 0.05 and 0.8 (inclusive)");
        }
        // Returned in KB to match the units of sizeOf.
        return Math.round(memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
    }

}
