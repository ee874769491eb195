/*
 * Reading command with code 0x55, exposed as the raw value divided by 100.
 */
package unnamed;

public class ReadingCommand55 extends ReadingCommand {

    public static final byte CODE = 0x55;

    @Override
    public byte getCode() {
        return CODE;
    }

    public float getValue() {
        return getHundredths();
    }
}
