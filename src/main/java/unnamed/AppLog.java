/*
 * Static logging facade. configure stores a tag, category and quiet flag, and every log or filter
 * call goes through one shared TagLogger built from those values on first use. The logger is
 * created only once, so configure must run before the first log or filter call for its values to
 * take effect; later configure calls leave the existing logger unchanged.
 */
package unnamed;

public class AppLog {

    private static String tag;
    private static String category;
    private static boolean quiet;
    private static TagLogger logger;

    private AppLog() {
    }

    public static void configure(String tag, String category, boolean quiet) {
        AppLog.tag = tag;
        AppLog.category = category;
        AppLog.quiet = quiet;
    }

    /**
     * The tag parameter shadows the field: AppLog.tag and category form the logger prefix, while
     * this tag labels the single message.
     */
    public static void debug(String tag, String msg) {
        getLogger(AppLog.tag, AppLog.category, AppLog.quiet).debug(tag, msg);
    }

    /**
     * The class lock makes concurrent first calls build only one logger; the arguments matter only
     * on that first call.
     */
    private static TagLogger getLogger(String tag,String category,boolean quiet) {
        synchronized (AppLog.class) {
            if (logger == null) {
                logger = new TagLogger(tag,category,quiet);
            }
        }
        return logger;
    }
    public static void debug(String tag, String msg, Throwable tr) {
        getLogger(AppLog.tag, AppLog.category, AppLog.quiet).debug( tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        getLogger(AppLog.tag, AppLog.category, AppLog.quiet).info( tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        getLogger(AppLog.tag, AppLog.category, AppLog.quiet).info( tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        getLogger(AppLog.tag, AppLog.category, AppLog.quiet).warn(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        getLogger(AppLog.tag, AppLog.category, AppLog.quiet).warn(tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        getLogger(AppLog.tag, AppLog.category, AppLog.quiet).error( tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        getLogger(AppLog.tag, AppLog.category, AppLog.quiet).error(tag, msg, tr);
    }

    /**
     * Filters match the per-call tag and suppress debug output only.
     */
    public static void addFilter(String filter) {
        getLogger(AppLog.tag, AppLog.category, AppLog.quiet).addFilter( filter);
    }
    public static void removeFilter(String filter) {
        getLogger(AppLog.tag, AppLog.category, AppLog.quiet).removeFilter(filter);
    }
}
