/*
 * Command with code 0x13 that turns a four-byte payload into a dotted version string.
 */
package unnamed;

public class VersionCommand13 extends AbstractBytePayload {

    public static final byte CODE = 0x13;

    private String text;

    @Override
    public byte getCode() {
        return CODE;
    }

    @Override
    public int getLength() {
        return 4;
    }

    @Override
    public void parse(byte[] bytes) {
        if (bytes == null || bytes.length != 1 + getLength() || bytes[0] != getCode()) {
            throw new IllegalArgumentException();
        }
        // Builds a dotted version string from the payload characters
        text = "";
        // Each byte is cast to a char one at a time rather than decoded with a charset.
        for (int i = 1; i < bytes.length; i++) {
            text += (char) bytes[i];
            // Dots follow only the first two characters, so 31 32 33 34 gives "1.2.34".
            if (i == 1 || i == 2) {
                text += ".";
            }
        }
    }

    public String getText() {
        return text;
    }
}
