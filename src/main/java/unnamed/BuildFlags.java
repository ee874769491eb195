/*
 * Holds one compile-time debug switch, set to false here.
 */
package unnamed;

/**
 * Build控制类
 */
public final class BuildFlags {
	public static final boolean DEBUG = false;
}
