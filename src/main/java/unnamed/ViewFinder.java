/*
 * Caches findViewById results in a SparseArray kept as the view's tag. The tag must be null or
 * already that cache, or the cast fails; a lookup that returns null is not cached and is searched
 * again each time.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;

public class ViewFinder {

    public static <T extends View> T findCachedView(View v, int id) {
        SparseArray<View> cache;
        Object tag = v.getTag();
        if (tag == null) {
            cache = new SparseArray<View>();
            v.setTag(cache);
        } else {
            cache = (SparseArray<View>) tag;
        }

        View value = cache.get(id);
        if (value == null) {
            value = v.findViewById(id);
            cache.put(id, value);
        }
        return (T) value;
    }
}
