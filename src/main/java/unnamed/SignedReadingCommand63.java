/*
 * Signed reading command with code 0x63, exposed as the unscaled signed integer.
 */
package unnamed;

public class SignedReadingCommand63 extends SignedReadingCommand {

    public static final byte CODE = 0x63;

    @Override
    public byte getCode() {
        return CODE;
    }

    public int getRaw() {
        return value;
    }
}
