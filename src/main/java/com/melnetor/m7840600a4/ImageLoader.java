/*
 * Puts remote bitmaps into list-row ImageViews. Each call records which URL the view wants and
 * answers from the memory cache when it can. Otherwise it fetches on the shared pool and posts the
 * bitmap to the main thread. The post applies the bitmap only if the view still maps to that URL,
 * so a row reused for another item keeps its newer image.
 */
package com.melnetor.m7840600a4;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads list images off the UI thread, on threads shared by all loaders. A recycled row shows only
 * the image that it asked for last.
 */
public class ImageLoader {
    private MemoryCache memoryCache = new MemoryCache();
    /**
     * Maps each view to the last URL requested for it. Weak keys let discarded views be collected.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Static, so all loaders share three threads and a burst of rows queues instead of spawning
     * threads.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shows the cached bitmap, or the placeholder until the fetch is done. An empty URL or a
     * failed fetch leaves the placeholder.
     */
    public void DisplayImage(final String url, final ImageView imageView, int placeholderId) {
        // Recorded first, even for an empty URL, so a fetch still running for an earlier URL
        // cannot overwrite this request.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(placeholderId);
        if (url == null || url.isEmpty()) {
            return;
        }
        // Captured now, so a fetch ending after clearCache fills the discarded cache, not the new
        // one.
        final MemoryCache cache = memoryCache;
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap fetched = getBitmap(url);
                if (fetched == null) {
                    return;
                }
                cache.put(url, fetched);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view since given another URL, or one already dropped from the weak
                        // map, fails this check and keeps what it shows.
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(fetched);
                        }
                    }
                });
            }
        });
    }

    public void clearCache() {
        // Swaps in a fresh cache rather than emptying the old one, which fetches in flight still
        // hold.
        memoryCache = new MemoryCache();
    }

    private Bitmap getBitmap(String url) {
        try {
            InputStream input = new URL(url).openStream();
            try {
                // decodeStream returns null for data it cannot decode, which DisplayImage treats
                // like a failed fetch.
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
