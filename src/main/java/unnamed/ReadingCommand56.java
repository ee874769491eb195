/*
 * Reading command with code 0x56, exposed as the raw value divided by 100.
 */
package unnamed;

public class ReadingCommand56 extends ReadingCommand {

    public static final byte CODE = 0x56;

    @Override
    public byte getCode() {
        return CODE;
    }

    public float getValue() {
        return getHundredths();
    }
}
