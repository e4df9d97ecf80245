package app.ui.actions;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bitmap cache based on <code>LinkedHashMap</code> that drops and recycles the eldest
 * bitmap once more than 48 entries are held.
 */
public final class BitmapLruCache extends LinkedHashMap<Object, Bitmap> {
    /**
     * LinkedHashMap calls this after each insert, so the map holds at most 48 entries. Order
     * follows accessOrder: least recently accessed when true, oldest inserted when false.
     */
    @Override
    public final boolean removeEldestEntry(Map.Entry<Object, Bitmap> eldest) {
        if (size() > 48) {
            Bitmap evict = eldest.getValue();
            // A recycled bitmap must not be drawn again, so callers must not keep using an evicted
            // bitmap.
            if (evict != null && !evict.isRecycled()) evict.recycle();
            return true;
        }
        return false;
    }

    public BitmapLruCache(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }
}
