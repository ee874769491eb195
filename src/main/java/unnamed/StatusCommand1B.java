package unnamed;

public class StatusCommand1B extends ByteCommand {

    public static final byte CODE = 0x1B;

    @Override
    public byte getCode() {
        return CODE;
    }

    /**
     * These test bits 7, 6 and 5 of the unsigned payload byte.
     */
    public boolean isBit7() {
        return (value & 0x80) > 0;
    }

    public boolean isBit6() {
        return (value & 0x40) > 0;
    }

    public boolean isBit5() {
        return (value & 0x20) > 0;
    }
}
