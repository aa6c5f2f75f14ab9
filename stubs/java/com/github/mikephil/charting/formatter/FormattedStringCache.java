/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.FormattedStringCache (the
 * library is not served by the package registry): formats values with a java.text.Format and keeps
 * each text under its key, so a label is formatted once.
 */
package com.github.mikephil.charting.formatter;

import java.text.Format;
import java.util.HashMap;
import java.util.Map;

public class FormattedStringCache<K, V> {

    protected final Format mFormat;
    protected final Map<K, String> mCachedStringsHashMap = new HashMap<>();

    public FormattedStringCache(Format format) {
        mFormat = format;
    }

    /**
     * The cache for any value type and key.
     */
    public static class Generic<K, V> extends FormattedStringCache<K, V> {

        public Generic(Format format) {
            super(format);
        }

        public String getFormattedValue(V value, K key) {
            String result = mCachedStringsHashMap.get(key);
            if (result == null) {
                result = mFormat.format(value);
                mCachedStringsHashMap.put(key, result);
            }
            return result;
        }
    }
}
