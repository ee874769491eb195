/*
 * The OAD service. It registers the identify and block characteristics, so notifications on them
 * can be parsed during a firmware transfer.
 */
package unnamed;

import java.util.UUID;

public class OadService extends BaseService {
    public static final UUID SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");

    public OadService() {
        registerCharacteristics();
    }

    private void registerCharacteristics() {
        this.characteristicClasses.put(OadIdentifyCharacteristic.CHARACTERISTIC_UUID, OadIdentifyCharacteristic.class);
        this.characteristicClasses.put(OadBlockCharacteristic.CHARACTERISTIC_UUID, OadBlockCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return SERVICE_UUID;
    }
}
