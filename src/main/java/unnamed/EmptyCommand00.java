/*
 * Command with code 0x00 whose one-byte payload is parsed but not exposed.
 */
package unnamed;

public class EmptyCommand00 extends ByteCommand {

    public static final byte CODE = 0x00;

    @Override
    public byte getCode() {
        return CODE;
    }
}
