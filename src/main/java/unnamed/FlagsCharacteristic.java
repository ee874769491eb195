package unnamed;

import java.util.UUID;

/**
 * A one-byte-or-wider flags value. Each isFlagNSet tests bit N of the little-endian intValue; for
 * example, bits 0, 4, 5 and 7 are set for {0xB1}.
 */
public class FlagsCharacteristic extends IntCharacteristic {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009f01-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    public boolean isFlag0Set() {
        return (this.intValue & 1) > 0;
    }

    public boolean isFlag5Set() {
        return (this.intValue & 32) > 0;
    }

    public boolean isFlag6Set() {
        return (this.intValue & 64) > 0;
    }

    public boolean isFlag7Set() {
        return (this.intValue & 128) > 0;
    }

    public boolean isFlag4Set() {
        return (this.intValue & 16) > 0;
    }

    /**
     * Writes the single byte 0x80, which sets only bit 7. intValue is not reparsed, so the isFlag
     * checks still reflect the previous setValue.
     */
    public void setFlagsDefault() {
        this.value = new byte[1];
        this.value[0] = Byte.MIN_VALUE;
    }
}
