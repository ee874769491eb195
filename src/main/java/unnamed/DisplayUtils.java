/*
 * Converts density-independent sizes to pixels with the display's own metrics, so 16 dp at a
 * density of 2.0 gives 32 px.
 */
package unnamed;

import android.content.res.Resources;
import android.util.TypedValue;

public class DisplayUtils {

    /**
     * Converts a size in dp to pixels for the given resources' display.
     */
    public static float toPixels(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
