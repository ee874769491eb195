/*
 * Reads the OAD identify value, in which the first two bytes are an image version and the next two
 * an image length. The version's lowest bit chooses the image slot: an odd version is type 'B', an
 * even one type 'A'. FirmwareInfo carries the result. Its getOtherImageType names the opposite
 * slot, which SendFirmwareFileTask uses to pick the file to send.
 */
package unnamed;

import java.util.UUID;

public class OadIdentifyCharacteristic extends BaseCharacteristic {
    public static final char IDENTIFY_TYPE_A = 'A';
    public static final char IDENTIFY_TYPE_B = 'B';
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    @Override
    protected void parseValue() {
    }

    public FirmwareInfo getImageInfo() {
        // The value must hold at least four bytes. A null or shorter value throws here instead of
        // returning -1.
        short version = SystemUtils.bytesToShort(this.value[1], this.value[0]);
        // For example, version 3 gives 'B' and version 4 gives 'A'.
        int type = (version & 1) == 1 ? IDENTIFY_TYPE_B : IDENTIFY_TYPE_A;
        short length = SystemUtils.bytesToShort(this.value[3], this.value[2]);
        AppLog.debug("IdentifyCharacteristic", "version =" + version + ", type = " + type + ", length = " + length);
        return new FirmwareInfo(version, (char) type, length);
    }

    public static class FirmwareInfo {
        public final short length;
        public final char imageType;
        /**
         * It stays all zero unless a caller fills it, as SendFirmwareFileTask does from the file
         * header.
         */
        public final byte[] imageId = new byte[4];
        public final short version;

        public FirmwareInfo(short version, char type, short length) {
            this.version = version;
            this.imageType = type;
            this.length = length;
        }

        /**
         * 'A' gives 'B' and 'B' gives 'A'. Any other type throws, although getImageInfo only ever
         * produces these two.
         */
        public char getOtherImageType() {
            switch (this.imageType) {
                case 'A':
                    return 'B';
                case 'B':
                    return 'A';
                default:
                    throw new RuntimeException("unsupported type " + this.imageType);
            }
        }
    }
}
