/*
 * Reading command with code 0x30, exposed in tenths of the raw value.
 */
package unnamed;

public class ReadingCommand30 extends ReadingCommand {

    public static final byte CODE = 0x30;

    @Override
    public byte getCode() {
        return CODE;
    }

    public float getValue() {
        return getTenths();
    }
}
