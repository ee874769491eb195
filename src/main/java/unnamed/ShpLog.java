/*
 * Static wrapper over android.util.Log that drops every message unless DebugFlags.DEBUG is true.
 * The plain methods log under the fixed tag SHP, and the Tagged variants take the caller's tag.
 */
package unnamed;

import android.util.Log;

public class ShpLog {

    private static final String TAG = "SHP";

    private ShpLog() {
        // Throwing here also stops instantiation through reflection.
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static void info(String msg) {
        // The flag is read on each call, so changing DebugFlags.DEBUG at runtime takes effect at
        // once.
        if (DebugFlags.DEBUG) {
            Log.i(TAG,  msg);
        }
    }

    public static void debug(String msg) {
        if (DebugFlags.DEBUG) {
            Log.d(TAG,  msg);
        }
    }

    public static void error(String msg) {
        if (DebugFlags.DEBUG) {
            Log.e(TAG,  msg);
        }
    }

    public static void verbose(String msg) {
        if (DebugFlags.DEBUG) {
            Log.v(TAG,  msg);
        }
    }

    public static void infoTagged(String tag, String msg) {
        if (DebugFlags.DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void debugTagged(String tag, String msg) {
        if (DebugFlags.DEBUG) {
            Log.d(tag,  msg);
        }
    }

    public static void errorTagged(String tag, String msg) {
        if (DebugFlags.DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void verboseTagged(String tag, String msg) {
        if (DebugFlags.DEBUG) {
            Log.v(tag, msg);
        }
    }

}
