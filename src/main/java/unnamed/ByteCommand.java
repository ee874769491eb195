/*
 * Base for commands whose frame is a code byte followed by one payload byte, kept as an unsigned
 * value from 0 to 255.
 */
package unnamed;

public abstract class ByteCommand extends AbstractBytePayload {

    protected int value;

    @Override
    public int getLength() {
        return 1;
    }

    @Override
    public void parse(byte[] bytes) {
        if (bytes == null || bytes.length != 1 + getLength() || bytes[0] != getCode()) {
            throw new IllegalArgumentException();
        }
        value = bytes[1] & 0xFF;
    }
}
