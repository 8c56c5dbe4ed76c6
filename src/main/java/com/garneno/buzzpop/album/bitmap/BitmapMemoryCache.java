/*
 * Keeps decoded bitmaps in memory under a byte budget, keyed by the hash code of a string id. put
 * adds the bitmap's row-bytes-times-height to a running total, then checkSize evicts entries in
 * least-recently-accessed order until the total fits the limit. get reads through the same
 * access-ordered map, so each hit moves that entry to the back of the eviction order. The limit
 * starts at a quarter of the heap the runtime may use.
 */
package com.garneno.buzzpop.album.bitmap;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapMemoryCache {
    private static final String LOG_TAG = BitmapMemoryCache.class.getSimpleName();
    /**
     * Access order (third argument true) makes iteration start at the entry touched least recently
     * by get or put; ids whose hash codes are equal share one slot.
     */
    private Map<Integer, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<Integer, Bitmap>(10, 1.5f, true));//Last argument true for LRU ordering
    private long size = 0;//current allocated size
    private long limit = 1000000;//max memory in bytes

    public BitmapMemoryCache() {
        //use 25% of available heap size
        setLimit(Runtime.getRuntime().maxMemory() / 4);
    }

    /**
     * Changing the limit evicts nothing by itself; the new value is first checked at the next put.
     */
    public void setLimit(long new_limit) {
        limit = new_limit;
        Log.i(LOG_TAG, "MemoryCache will use up to " + limit / 1024. / 1024. + "MB");
    }

    public Bitmap get(String id) {
        Bitmap bitmap = null;
        try {
            if (!cache.containsKey(id.hashCode()))
                return null;
            bitmap = cache.get(id.hashCode());

            // A recycled bitmap is reported as a miss but stays in the map and in the size total.
            if (bitmap == null || bitmap.isRecycled())
                bitmap = null;

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    public void put(String id, Bitmap bitmap) {
        try {
            // Subtract the replaced bitmap first so putting the same id again does not count its
            // bytes twice.
            if (cache.containsKey(id.hashCode()))
                size -= getSizeInBytes(cache.get(id.hashCode()));
            cache.put(id.hashCode(), bitmap);
            size += getSizeInBytes(bitmap);
            checkSize();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void checkSize() {
        Log.i(LOG_TAG, "cache size=" + size + " length=" + cache.size());
        if (size > limit) {
            //least recently accessed item will be the first one iterated
            Iterator<Map.Entry<Integer, Bitmap>> iter = cache.entrySet().iterator();
            while (iter.hasNext()) {
                // Removes from the oldest end; if the bitmap just put is larger than the limit on
                // its own, the loop reaches it and removes it too.
                Map.Entry<Integer, Bitmap> entry = iter.next();
                size -= getSizeInBytes(entry.getValue());
                iter.remove();
                if (size <= limit)
                    break;
            }
            Log.i(LOG_TAG, "Clean cache. New size " + cache.size());
        }
    }

    public void clear() {
        try {
            Log.e(LOG_TAG, "clear");
            cache.clear();
            size = 0;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            Log.e(LOG_TAG, "clear", ex);
        }
    }

    private long getSizeInBytes(Bitmap bitmap) {
        long w_lSize = 0;
        if (bitmap == null) {
            w_lSize = 0;
            Log.i(LOG_TAG, "getSizeInBytes=" + w_lSize);
        } else {
            // Bytes per row times row count, e.g. 400 × 100 = 40000 bytes.
            w_lSize = (bitmap.getRowBytes() * bitmap.getHeight());
            Log.i(LOG_TAG, "getSizeInBytes=" + w_lSize);
        }
        return w_lSize;
    }
}
