/*
 * Reading command with code 0x36, exposed as the unscaled raw integer.
 */
package unnamed;

public class ReadingCommand36 extends ReadingCommand {

    public static final byte CODE = 0x36;

    @Override
    public byte getCode() {
        return CODE;
    }

    public int getValue() {
        return value;
    }
}
