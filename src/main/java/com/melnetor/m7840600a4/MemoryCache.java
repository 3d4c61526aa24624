/*
 * A small least-recently-used bitmap cache used from ImageLoader's pool threads and the UI thread,
 * with every access taken under the object's lock.
 */
package com.melnetor.m7840600a4;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by URL. It keeps the most recently used ones and drops the oldest past MAX_ENTRIES.
 */
public class MemoryCache {
    private static final int MAX_ENTRIES = 20;

    /**
     * The true flag selects access order, so get also counts as use and the 21st distinct URL
     * evicts the entry least recently read or written.
     */
    private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    public synchronized Bitmap get(String id) {
        return cache.get(id);
    }

    public synchronized void put(String id, Bitmap bitmap) {
        cache.put(id, bitmap);
    }
}
