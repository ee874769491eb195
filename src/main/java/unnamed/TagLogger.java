/*
 * Writes Android log lines under a fixed prefix tag, and starts each message with a per-call tag.
 * Only debug output honours the quiet flag and the tag filters; info, warn and error always log.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A utility for log.
 * </p>
 */
public class TagLogger {

    private final String prefix;
    private List<String> filters=new ArrayList<String>();
    private final boolean quiet;

    public TagLogger(String tag, String category, boolean quiet) {
        // Tag "App" and category "Net" give "[App][Net]"; a null part becomes empty, as in
        // "[][Net]".
        prefix = "[" + (tag == null ? "" : tag) + "][" + (category == null ? "" : category) + "]";
        this.quiet = quiet;
    }

    public void debug(String tag, String msg) {
        if (shouldLog(tag)) {
            Log.d(prefix, "[" + tag + "]" + msg);
        }
    }

    private boolean shouldLog(String tag) {
        // Filters match the per-call tag exactly, using equals.
        return !quiet && !filters.contains(tag);
    }

    public void debug(String tag, String msg, Throwable tr) {
        if (shouldLog(tag)) {
            Log.d(prefix, "[" + tag + "]" + msg, tr);
        }
    }

    public void info(String tag, String msg) {
        Log.i(prefix, "[" + tag + "]" + msg);
    }

    public void info(String tag, String msg, Throwable tr) {
        Log.i(prefix, "[" + tag + "]" + msg, tr);
    }

    public void warn(String tag, String msg) {
        Log.w(prefix, "[" + tag + "]" + msg);
    }

    public void warn(String tag, String msg, Throwable tr) {
        Log.w(prefix, "[" + tag + "]" + msg, tr);
    }

    public void error(String tag, String msg) {
        Log.e(prefix, "[" + tag + "]" + msg);
    }

    public void error(String tag, String msg, Throwable tr) {
        Log.e(prefix, "[" + tag + "]" + msg, tr);
    }

    public void addFilter(String filter) {
        // The list allows duplicates and removeFilter drops one occurrence, so a filter added
        // twice needs two removals.
        filters.add(filter);
    }

    public void removeFilter(String filter) {
        filters.remove(filter);
    }

}
