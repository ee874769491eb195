/*
 * Holds the app's version name as a single compile-time constant string.
 */
package unnamed;

/**
 * 版本类
 */
public final class AppVersion {
	public static final String VERSION_NAME = "1.1.4";
}
