/*
 * Signed reading command with code 0x64, exposed as the unscaled signed integer.
 */
package unnamed;

public class SignedReadingCommand64 extends SignedReadingCommand {

    public static final byte CODE = 0x64;

    @Override
    public byte getCode() {
        return CODE;
    }

    public int getRaw() {
        return value;
    }
}
