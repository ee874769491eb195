package unnamed;

import java.util.UUID;

/**
 * The OAD block characteristic. Its notifications carry the block index the device wants next.
 */
public class OadBlockCharacteristic extends BaseCharacteristic {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    @Override
    protected void parseValue() {
    }

    /**
     * Returns -1 unless the value has exactly two bytes. Byte 1 goes to bytesToShort first,
     * matching the low-byte-first block numbers SendFirmwareFileTask writes.
     */
    public short getBlockIndex() {
        if (this.value == null || this.value.length != 2) {
            return -1;
        }
        return SystemUtils.bytesToShort(this.value[1], this.value[0]);
    }
}
