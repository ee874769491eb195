/*
 * Base for commands carrying a two-byte little-endian unsigned reading, with helpers that scale it
 * down. For example, D2 04 gives 1234, which is 123.4 in tenths and 12.34 in hundredths.
 */
package unnamed;

public abstract class ReadingCommand extends AbstractBytePayload {

    protected int value;

    @Override
    public int getLength() {
        return 2;
    }

    @Override
    public void parse(byte[] bytes) {
        if (bytes == null || bytes.length != 1 + getLength() || bytes[0] != getCode()) {
            throw new IllegalArgumentException();
        }
        for (int i = 1; i < bytes.length; i++) {
            value |= (bytes[i] & 0xFF) << ((i - 1) * 8);
        }
    }

    protected float getTenths() {
        return (float) value / 10;
    }

    protected float getHundredths() {
        return (float) value / 100;
    }
}
