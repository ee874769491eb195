/*
 * An integer characteristic of the data service. The count is its little-endian parse, so bytes
 * {0x01, 0x02} give 513.
 */
package unnamed;

import java.util.UUID;

public class CounterCharacteristic extends IntCharacteristic {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009f09-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    public int getCount() {
        return this.intValue;
    }
}
