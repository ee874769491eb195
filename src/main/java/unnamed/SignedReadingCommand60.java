/*
 * Signed reading command with code 0x60, exposed as the value times 0.01.
 */
package unnamed;

public class SignedReadingCommand60 extends SignedReadingCommand {

    public static final byte CODE = 0x60;

    @Override
    public byte getCode() {
        return CODE;
    }

    public float getValue() {
        return getScaled();
    }
}
