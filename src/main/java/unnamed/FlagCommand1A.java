/*
 * One-byte flag command with code 0x1A. Its parse rejects any payload other than 0 or 1, and 0
 * reads as off.
 */
package unnamed;

public class FlagCommand1A extends ByteCommand {

    public static final byte CODE = 0x1A;

    @Override
    public byte getCode() {
        return CODE;
    }

    @Override
    public void parse(byte[] bytes) {
        super.parse(bytes);
        if (value < 0 || value > 1) {
            throw new IllegalArgumentException();
        }
    }

    public boolean isOff() {
        return value == 0;
    }
}
