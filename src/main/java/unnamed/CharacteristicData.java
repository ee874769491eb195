/*
 * An immutable record of a value read or notified from the device, tagged with its service and
 * characteristic UUIDs. BleProfile.createCharacteristic resolves it into a typed characteristic.
 */
package unnamed;

import java.util.UUID;

public class CharacteristicData {

    public final byte[] value;
    public final UUID serviceUuid;
    public final UUID characteristicUuid;

    public CharacteristicData(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.value = value;
    }
}
