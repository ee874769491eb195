/*
 * Command with code 0x44 exposing the four-byte unsigned payload read by LongCommand.
 */
package unnamed;

public class LongCommand44 extends LongCommand {

    public static final byte CODE = 0x44;

    @Override
    public byte getCode() {
        return CODE;
    }

    public long getValue() {
        return value;
    }
}
