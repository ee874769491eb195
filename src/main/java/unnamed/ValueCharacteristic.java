/*
 * An integer data-service characteristic, parsed little-endian by IntCharacteristic.
 */
package unnamed;

import java.util.UUID;

public class ValueCharacteristic extends IntCharacteristic {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009f03-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }
}
