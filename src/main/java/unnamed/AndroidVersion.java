/*
 * One static check against Build.VERSION.SDK_INT; the private constructor blocks instances.
 */
package unnamed;

import android.os.Build;

/**
 * Checks of the Android version the app runs on.
 */
public class AndroidVersion {

    private AndroidVersion() {
    }

    /** True on Android 6.0 (API 23) and later. */
    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
