/*
 * Turns a decimal into hundredths and sends it as a little-endian 16-bit field in a fixed frame
 * with an additive checksum. Subclasses only supply the code byte and call setScaledValue. For
 * code 0xA0 and the value 12.5, the frame is 06 A0 E2 04 8C.
 */
package unnamed;

/**
 * Frame is [length, code, low byte, high byte, checksum], five bytes in all.
 */
public abstract class HundredthsCommand extends AbstractBytePayload {

    protected int value;

    @Override
    public int getLength() {
        return 2;
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = new byte[1 + getLength() + 2];
        // The length byte is the array length plus one, so 6 here.
        bytes[0] = (byte) (bytes.length + 1);
        bytes[1] = getCode();
        for (int i = 2; i < 1 + getLength() + 1; i++) {
            // With i = 2 the shift is 0 and with i = 3 it is 8, so bits 0 to 15 are sent, low byte
            // first, and any higher bits are not sent.
            bytes[i] = (byte) ((value >> ((i - 2) * 8)) & 0xFF);
        }
        bytes[bytes.length - 1] = checksum(bytes);
        return bytes;
    }

    // Sum of all bytes except the last, truncated to one byte
    private byte checksum(byte[] bytes) {
        int aggr = 0;
        for (int i = 0; i < bytes.length - 1; i++) {
            aggr += bytes[i] & 0xFF;
        }
        return (byte) (aggr & 0xFF);
    }

    protected void setScaledValue(float value) {
        // Scales by 100 and truncates, so 12.5 becomes 1250, sent as E2 04.
        this.value = (int) (value * 100);
    }
}
