/*
 * Signed reading command with code 0x61, exposed as the value times 0.01.
 */
package unnamed;

public class SignedReadingCommand61 extends SignedReadingCommand {

    public static final byte CODE = 0x61;

    @Override
    public byte getCode() {
        return CODE;
    }

    public float getValue() {
        return getScaled();
    }
}
