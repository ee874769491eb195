/*
 * A write-only command characteristic of the data service. Its bytes are never parsed.
 */
package unnamed;

import java.util.UUID;

public class CommandCharacteristic extends BaseCharacteristic {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009f08-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    @Override
    protected void parseValue() {
    }

    /**
     * Builds the one-byte value 2 directly, without going through setValue.
     */
    public void setCommandReset() {
        this.value = new byte[1];
        this.value[0] = 2;
    }
}
