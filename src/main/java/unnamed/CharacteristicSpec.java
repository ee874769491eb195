/*
 * The contract for typed characteristics. CLIENT_CONFIG_UUID is the standard Bluetooth client
 * characteristic configuration descriptor, 0x2902.
 */
package unnamed;

import java.util.UUID;

public interface CharacteristicSpec {
    UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    UUID getUuid();

    Service getService();

    byte[] getValue();

    void setService(Service service);

    void setValue(byte[] value);
}
