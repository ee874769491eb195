/*
 * One-byte lock flag command with code 0x19, whose parse accepts only payload values 0 and 1.
 */
package unnamed;

public class FlagCommand19 extends ByteCommand {

    public static final byte CODE = 0x19;

    @Override
    public byte getCode() {
        return CODE;
    }

    @Override
    public void parse(byte[] bytes) {
        super.parse(bytes);
        // Anything other than 0 or 1 is rejected, so the factory returns null for it.
        if (value < 0 || value > 1) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * A zero payload byte means the car is locked.
     */
    public boolean isLocked() {
        return value == 0;
    }
}
