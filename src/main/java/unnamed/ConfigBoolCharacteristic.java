/*
 * A boolean data-service characteristic. A one-byte value that is nonzero reads as enabled.
 */
package unnamed;

import java.util.UUID;

public class ConfigBoolCharacteristic extends BoolCharacteristic {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009f02-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }
}
