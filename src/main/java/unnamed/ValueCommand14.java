/*
 * One-byte command with code 0x14 exposing the unsigned payload from 0 to 255.
 */
package unnamed;

public class ValueCommand14 extends ByteCommand {

    public static final byte CODE = 0x14;

    @Override
    public byte getCode() {
        return CODE;
    }

    public int getValue() {
        return value;
    }
}
