/*
 * A connection-control service. Its single registered characteristic,
 * ConnectionControlCharacteristic, is what createCharacteristic can build for it.
 */
package unnamed;

import java.util.UUID;

public class ConnectionControlService extends BaseService {
    public static final UUID SERVICE_UUID = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");

    public ConnectionControlService() {
        registerCharacteristics();
    }

    private void registerCharacteristics() {
        this.characteristicClasses.put(ConnectionControlCharacteristic.CHARACTERISTIC_UUID, ConnectionControlCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return SERVICE_UUID;
    }
}
