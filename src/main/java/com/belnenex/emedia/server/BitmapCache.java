/*
 * Process-wide holder for recent bitmaps, created lazily behind a synchronized accessor. put
 * recycles the oldest entries until at most one is left, then adds, so the queue never holds more
 * than two. With three queued, two are recycled and the new one joins the last. clear recycles
 * every entry and empties the queue.
 */
package com.belnenex.emedia.server;

import android.graphics.Bitmap;

import java.util.LinkedList;
import java.util.Queue;

public class BitmapCache {
    private static BitmapCache instance;
    private final Queue bitmaps;

    private BitmapCache() {
        this.bitmaps = new LinkedList();
    }

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public synchronized void put(Bitmap bitmap) {
        while (this.bitmaps.size() > 1) {
            Bitmap oldBitmap = (Bitmap) this.bitmaps.poll();
            if (oldBitmap != null) {
                oldBitmap.recycle();
            }
        }
        this.bitmaps.add(bitmap);
    }

    public synchronized void clear() {
        for (Bitmap bitmap : (Queue<Bitmap>) this.bitmaps) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        this.bitmaps.clear();
    }
}
