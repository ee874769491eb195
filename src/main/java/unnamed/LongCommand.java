/*
 * Base for commands carrying a four-byte little-endian unsigned payload, read into a long so that
 * values above 2^31 stay positive. For example, 10 27 00 00 gives 10000.
 */
package unnamed;

public abstract class LongCommand extends AbstractBytePayload {

    protected long value;

    @Override
    public int getLength() {
        return 4;
    }

    @Override
    public void parse(byte[] bytes) {
        if (bytes == null || bytes.length != 1 + getLength() || bytes[0] != getCode()) {
            throw new IllegalArgumentException();
        }
        value = 0;
        for (int i = 1; i < bytes.length; i++) {
            value |= (long) (bytes[i] & 0xFF) << ((i - 1) * 8);
        }
    }

}
