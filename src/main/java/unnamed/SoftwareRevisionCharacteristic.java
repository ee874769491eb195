/*
 * The software revision string. getStringValue gives the bytes decoded in the platform default
 * charset, or null until a value is set.
 */
package unnamed;

import java.util.UUID;

public class SoftwareRevisionCharacteristic extends StringCharacteristic {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    public String getStringValue() {
        return this.stringValue;
    }
}
