/*
 * The main data service. It maps nine characteristic UUIDs, which differ only in their 9f01 to
 * 9f09 segment, to the classes createCharacteristic builds for them.
 */
package unnamed;

import java.util.UUID;

public class DataService extends BaseService {
    public static final UUID SERVICE_UUID = UUID.fromString("00009f00-a37d-e411-bedb-50ed7800a5a5");

    public DataService() {
        // This runs after the inherited map initializer, so the map already exists.
        registerCharacteristics();
    }

    /**
     * Only these UUIDs can be built. Any other UUID under this service makes createCharacteristic
     * throw. Each entry replaces an earlier one with the same UUID.
     */
    private void registerCharacteristics() {
        this.characteristicClasses.put(FlagsCharacteristic.CHARACTERISTIC_UUID, FlagsCharacteristic.class);
        this.characteristicClasses.put(ConfigBoolCharacteristic.CHARACTERISTIC_UUID, ConfigBoolCharacteristic.class);
        this.characteristicClasses.put(ValueCharacteristic.CHARACTERISTIC_UUID, ValueCharacteristic.class);
        this.characteristicClasses.put(OptionBoolCharacteristic.CHARACTERISTIC_UUID, OptionBoolCharacteristic.class);
        this.characteristicClasses.put(PasswordCharacteristic.CHARACTERISTIC_UUID, PasswordCharacteristic.class);
        this.characteristicClasses.put(NameCharacteristic.CHARACTERISTIC_UUID, NameCharacteristic.class);
        this.characteristicClasses.put(TimeCharacteristic.CHARACTERISTIC_UUID, TimeCharacteristic.class);
        this.characteristicClasses.put(CounterCharacteristic.CHARACTERISTIC_UUID, CounterCharacteristic.class);
        this.characteristicClasses.put(CommandCharacteristic.CHARACTERISTIC_UUID, CommandCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return SERVICE_UUID;
    }
}
