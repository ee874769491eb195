/*
 * Base for commands carrying a two-byte little-endian signed reading. Parse swaps the bytes into
 * big-endian order and decodes them as two's complement.
 */
package unnamed;

public abstract class SignedReadingCommand extends AbstractBytePayload {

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
        // Example: payload FE FF becomes FF FE, which reads as 65534 minus 65536, so -2, and
        // getScaled then gives -0.02.
        value = parseSigned(new byte[]{bytes[2], bytes[1]});
    }

    protected float getScaled() {
        return value * 0.01f;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length);
        for (byte b : bytes)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    // Interprets the big-endian bytes as a two's complement number
    public static int parseSigned(byte[] value) {
        String hex = toHex(value).replace(" ", "");
        int ret;
        if (value[0] < 0) {
            // For two bytes this is 65536, the amount subtracted when the top bit is set.
            int max = 2 << ((value.length * 8) - 1);
            ret = Integer.parseInt(hex, 16) - max;
        } else {
            ret = Integer.parseInt(hex, 16);
        }
        return ret;
    }
}
