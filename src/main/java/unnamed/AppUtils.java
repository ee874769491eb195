/*
 * One static text check: null is blank, and trim treats any character up to U+0020 as white space.
 */
package unnamed;

/**
 * Small text helpers.
 */
public class AppUtils {

    private AppUtils() {
    }

    /** True for null, empty or only white space. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
