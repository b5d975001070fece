/*
 * Keeps decoded bitmaps in a byte-bounded LRU cache, keyed by Integer id, that survives activity
 * recreation. getInstance finds or adds the retained fragment, reuses the cache stored in it, or
 * builds one and stores it there. init sizes the cache from the app's memory class.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class BitmapCache {
    private LruCache cache = null;
    private Context context = null;

    /**
     * Leaves the cache null, so getBitmap always returns null and putBitmap does nothing.
     */
    public BitmapCache() {
    }

    public BitmapCache(Context context) {
        init(context);
    }

    public static BitmapCache getInstance(SherlockFragmentActivity activity) {
        final FragmentManager fm = activity.getSupportFragmentManager();
        RetainFragment retainFragment = RetainFragment.getOrCreate(fm);
        BitmapCache cache = (BitmapCache)retainFragment.getRetained();
        if(cache == null) {
            // The application context is used so that the retained cache does not keep a destroyed
            // activity alive.
            cache = new BitmapCache(activity.getApplicationContext());
            retainFragment.setRetained(cache);
        }

        return cache;
    }

    private void init(Context context) {
        if(this.context == null) {
            this.context = context;
        }

        ActivityManager am = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
        final int memClass = am.getMemoryClass();
        // The memory class is in megabytes: 64 gives 64 * 1048576 / 8 = 8388608 bytes.
        // BitmapLruCache weighs entries against this total by their allocation bytes.
        final int cacheSize = (1024 * 1024 * memClass) / 8;
        cache = new BitmapLruCache(this, cacheSize);
    }

    public Bitmap getBitmap(Integer resId) {
        if(cache != null) {
            Bitmap bitmap = (Bitmap)cache.get(resId);
            if(bitmap != null) {
                return bitmap;
            }
        }

        return null;
    }

    public void putBitmap(Integer resId, Bitmap bitmap) {
        // An existing entry for the id is kept, not replaced.
        if((cache != null) && (cache.get(resId) == null)) {
            cache.put(resId, bitmap);
        }
    }
}
