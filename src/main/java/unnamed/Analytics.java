/*
 * Routes analytics calls to AppLog at info level under the tag "Analytics". Events are logged by
 * name, and activity start and pause by the activity's simple class name.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the analytics service: records each event name and screen visit in the app's log.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    /**
     * Private constructor, so only the static methods are used.
     */
    private Analytics() {
    }

    public static void trackEvent(Context context, String event) {
        AppLog.info(TAG, "event " + event);
    }

    public static void onActivityStart(Activity activity) {
        AppLog.info(TAG, "start " + activity.getClass().getSimpleName());
    }

    public static void onActivityPause(Activity activity) {
        AppLog.info(TAG, "pause " + activity.getClass().getSimpleName());
    }
}
