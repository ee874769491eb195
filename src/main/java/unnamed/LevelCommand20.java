/*
 * One-byte level command with code 0x20. Parse rejects payloads above 100, so after a successful
 * parse getValue lies between 0 and 100.
 */
package unnamed;

public class LevelCommand20 extends ByteCommand {

    public static final byte CODE = 0x20;

    @Override
    public byte getCode() {
        return CODE;
    }

    @Override
    public void parse(byte[] bytes) {
        super.parse(bytes);
        if (value < 0 || value > 100) {
            throw new IllegalArgumentException();
        }
    }

    public int getValue() {
        return value;
    }
}
