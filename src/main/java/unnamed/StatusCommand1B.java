package unnamed;

public class StatusCommand1B extends ByteCommand {

    public static final byte CODE = 0x1B;

    @Override
    public byte getCode() {
        return CODE;
    }

    /**
     * These test bits 7 (head light), 6 (handlebar light) and 5 (high beam) of the unsigned
     * payload byte.
     */
    public boolean isHeadLightOn() {
        return (value & 0x80) > 0;
    }

    public boolean isHandlebarLightOn() {
        return (value & 0x40) > 0;
    }

    public boolean isHighBeamOn() {
        return (value & 0x20) > 0;
    }
}
