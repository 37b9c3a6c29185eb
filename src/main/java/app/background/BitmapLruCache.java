/*
 * String-keyed bitmap LruCache; sizeOf isn't overridden, so maxSize counts entries.
 */
package app.background;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapLruCache extends LruCache<String, Bitmap> {
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }
}
