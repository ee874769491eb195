/*
 * Reading command with code 0x5B, exposed in tenths of the raw value.
 */
package unnamed;

public class ReadingCommand5B extends ReadingCommand {

    public static final byte CODE = 0x5B;

    @Override
    public byte getCode() {
        return CODE;
    }

    public float getValue() {
        return getTenths();
    }
}
