/*
 * Variable-length command with code 0x39 whose version is chosen by the frame length during parse.
 * Both versions carry a little-endian 16-bit value in bytes 1 and 2, and V2 also carries a 32-bit
 * value in bytes 3 to 6. getLength depends on the version set by the last parse, so call it only
 * after a parse succeeds.
 */
package unnamed;

public class FrameCommand39 extends AbstractBytePayload {

    public enum Version {
        INVALID,
        V1,
        V2
    }

    public static final byte CODE = 0x39;

    private Version version = Version.INVALID;

    private int shortValue;

    private long longValue;

    public FrameCommand39() {
    }

    @Override
    public byte getCode() {
        return CODE;
    }

    @Override
    public int getLength() {
        // Throws while the version is INVALID, meaning before a successful parse or after a frame
        // of another length.
        switch (version) {
            case INVALID:
                throw new IllegalArgumentException();
            case V1:
                return 2;
            case V2:
                return 6;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void parse(byte[] bytes) {
        if (bytes == null || bytes.length < 1 || bytes[0] != getCode()) {
            throw new IllegalArgumentException();
        }
        // A 3-byte frame is V1 and a 7-byte frame is V2. Any other length is INVALID and throws.
        if (bytes.length == 3) {
            version = Version.V1;
        } else if (bytes.length == 7) {
            version = Version.V2;
        } else {
            version = Version.INVALID;
        }

        switch (version) {
            case V1:
            case V2:
                parseShort(bytes);
                break;
            case INVALID:
            default:
                throw new IllegalArgumentException();
        }

        switch (version) {
            case V2:
                parseLong(bytes);
                break;
        }
    }

    private void parseShort(byte[] bytes) {
        // Example: a V1 frame 39 34 12 gives 0x1234, which is 4660.
        shortValue = (int) readBytes(bytes, 1, 2);
    }

    // Little-endian read of bytes[start..end], both inclusive
    private long readBytes(byte[] bytes, int start, int end) {
        long aggr = 0L;
        for (int i = start; i <= end; i++) {
            // The mask keeps each byte unsigned, and the long cast lets a 24-bit shift fill bit 31
            // without the result going negative.
            aggr |= (long) (bytes[i] & 0xFF) << ((i - start) * 8);
        }
        return aggr;
    }

    private void parseLong(byte[] bytes) {
        // A V1 parse skips this, so longValue keeps whatever an earlier V2 parse stored, or 0.
        longValue = readBytes(bytes, 3, 6);
    }

    public Version getVersion() {
        return version;
    }

    public int getShortValue() {
        return shortValue;
    }

    public long getLongValue() {
        return longValue;
    }
}
