/*
 * Base for outgoing on/off commands, encoded as a length byte, the code, the payload and a
 * checksum.
 */
package unnamed;

public abstract class ToggleCommand extends AbstractBytePayload {

    protected int value;

    @Override
    public byte[] toBytes() {
        byte[] bytes = new byte[1 + getLength() + 2];
        // Example: ToggleCommandA1(true) encodes as 05 A1 01 A7. The array is 4 bytes long, 4 + 1
        // is 5, and 0x05 + 0xA1 + 0x01 is 0xA7.
        bytes[0] = (byte) (bytes.length + 1);
        bytes[1] = getCode();
        for (int i = 2; i < 1 + getLength() + 1; i++) {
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

    @Override
    public int getLength() {
        return 1;
    }
}
