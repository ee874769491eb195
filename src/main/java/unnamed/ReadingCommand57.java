/*
 * Reading command with code 0x57, exposed as the raw value divided by 100.
 */
package unnamed;

public class ReadingCommand57 extends ReadingCommand {

    public static final byte CODE = 0x57;

    @Override
    public byte getCode() {
        return CODE;
    }

    public float getValue() {
        return getHundredths();
    }
}
