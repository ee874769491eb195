package unnamed;

import java.util.UUID;

/**
 * The standard Bluetooth Device Information service, 0x180A. It registers the software (0x2A28),
 * hardware (0x2A27) and firmware (0x2A26) revision string characteristics so BleProfile can parse
 * reads of them.
 */
public class DeviceInfoService extends BaseService {
    public static final UUID SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    public DeviceInfoService() {
        registerCharacteristics();
    }

    private void registerCharacteristics() {
        this.characteristicClasses.put(SoftwareRevisionCharacteristic.CHARACTERISTIC_UUID, SoftwareRevisionCharacteristic.class);
        this.characteristicClasses.put(HardwareRevisionCharacteristic.CHARACTERISTIC_UUID, HardwareRevisionCharacteristic.class);
        this.characteristicClasses.put(FirmwareRevisionCharacteristic.CHARACTERISTIC_UUID, FirmwareRevisionCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return SERVICE_UUID;
    }
}
