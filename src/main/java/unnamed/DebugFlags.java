/*
 * Holds a mutable global switch that ShpLog reads on every call.
 */
package unnamed;

public class DebugFlags {

    public static boolean DEBUG = true;

}
