/*
 * The contract through which BleProfile looks up services and builds their characteristics.
 */
package unnamed;

import java.util.UUID;

public interface Service {
    CharacteristicSpec createCharacteristic(UUID uuid);

    UUID getUuid();
}
