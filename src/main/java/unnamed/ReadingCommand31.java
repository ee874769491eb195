/*
 * Reading command with code 0x31, exposed as the raw value divided by 100.
 */
package unnamed;

public class ReadingCommand31 extends ReadingCommand {

    public static final byte CODE = 0x31;

    @Override
    public byte getCode() {
        return CODE;
    }

    public float getValue() {
        return getHundredths();
    }
}
