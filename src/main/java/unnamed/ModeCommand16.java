/*
 * One-byte mode command with code 0x16 that maps payloads 0, 1, 2 and 4 to work modes.
 */
package unnamed;

public class ModeCommand16 extends ByteCommand {

    public static final byte CODE = 0x16;

    @Override
    public byte getCode() {
        return CODE;
    }

    @Override
    public void parse(byte[] bytes) {
        super.parse(bytes);
        // Value 3 has no mode in getMode, so parse rejects it along with anything above 4, and the
        // factory then returns null.
        if (value < 0 || value > 4 || value == 3) {
            throw new IllegalArgumentException("unexpected value " + value);
        }
    }

    public SelfBalancingCar.WorkMode getMode() {
        switch (value) {
            case 0: return SelfBalancingCar.WorkMode.IDLE;
            case 1: return SelfBalancingCar.WorkMode.POWER_ASSISTED;
            case 2: return SelfBalancingCar.WorkMode.REMOTE_CONTROL;
            case 4: return SelfBalancingCar.WorkMode.RIDE;
            default: throw new IllegalArgumentException();
        }
    }
}
