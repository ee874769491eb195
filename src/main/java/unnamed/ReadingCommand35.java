/*
 * Reading command with code 0x35, exposed as the raw value divided by 100.
 */
package unnamed;

public class ReadingCommand35 extends ReadingCommand {

    public static final byte CODE = 0x35;

    @Override
    public byte getCode() {
        return CODE;
    }

    public float getValue() {
        return getHundredths();
    }
}
