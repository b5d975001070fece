/*
 * LRU cache whose budget counts bytes: sizeOf casts each entry to an Integer key and a Bitmap and
 * charges the bitmap's allocation byte count. The maxSize passed in is therefore a byte total.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.v4.graphics.BitmapCompat;
import android.support.v4.util.LruCache;

class BitmapLruCache extends LruCache {
    final BitmapCache owner;

    BitmapLruCache(BitmapCache owner, int maxSize) {
        super(maxSize);
        this.owner = owner;
    }

    protected int getBitmapSize(Integer key, Bitmap bitmap) {
        return BitmapCompat.getAllocationByteCount(bitmap);
    }

    @Override
    protected int sizeOf(Object key, Object bitmap)
    {
        return getBitmapSize((Integer)key, (Bitmap)bitmap);
    }
}
