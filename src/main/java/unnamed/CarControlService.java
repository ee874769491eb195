/*
 * Describes one GATT service by a fixed UUID and a table that maps each characteristic UUID to the
 * class that handles it. The constructor fills characteristicClasses, which is inherited from
 * BaseService, as soon as the base constructor returns. getUuid reports the service UUID that the
 * table belongs to.
 */
package unnamed;

import java.util.UUID;

/**
 * The car's own service (9e00): notifications, command writes, model and version, component
 * state, user max speed and standby state. Maps each characteristic UUID of this service to its
 * class.
 */
public class CarControlService extends BaseService {

    /**
     * A fixed 128-bit UUID that every instance returns from getUuid.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("00009e00-a37d-e411-bedb-50ed7800a5a5");

    public CarControlService() {
        super();
        // Runs after super(), so characteristicClasses is expected to exist by then.
        registerCharacteristics();
    }

    /**
     * A UUID registered twice would keep only the last class.
     */
    private void registerCharacteristics() {
        // Each key is the CHARACTERISTIC_UUID constant of the class stored with it, so a
        // characteristic UUID found on the device leads back to its class.
        characteristicClasses.put(NotificationCharacteristic.CHARACTERISTIC_UUID,
                NotificationCharacteristic.class);
        characteristicClasses.put(WriteWithoutResponseCharacteristic.CHARACTERISTIC_UUID,
                WriteWithoutResponseCharacteristic.class);
        characteristicClasses.put(WriteWithResponseCharacteristic.CHARACTERISTIC_UUID,
                WriteWithResponseCharacteristic.class);
        characteristicClasses.put(ModelAndVersionCharacteristic.CHARACTERISTIC_UUID,
                ModelAndVersionCharacteristic.class);
        characteristicClasses.put(ComponentStateCharacteristic.CHARACTERISTIC_UUID,
                ComponentStateCharacteristic.class);
        characteristicClasses.put(UserMaxSpeedCharacteristic.CHARACTERISTIC_UUID,
                UserMaxSpeedCharacteristic.class);
        characteristicClasses.put(StandbyStateCharacteristic.CHARACTERISTIC_UUID,
                StandbyStateCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return SERVICE_UUID;
    }
}
