/*
 * Reading command with code 0x34, exposed as the raw value divided by 100.
 */
package unnamed;

public class ReadingCommand34 extends ReadingCommand {

    public static final byte CODE = 0x34;

    @Override
    public byte getCode() {
        return CODE;
    }

    public float getValue() {
        return getHundredths();
    }
}
