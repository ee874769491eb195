/*
 * Characteristic for sending commands: setCommand stores a command's encoded bytes as the value,
 * and parseValue ignores anything read back.
 */
package unnamed;

import java.util.UUID;

public class WriteWithoutResponseCharacteristic extends BaseCharacteristic {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009e02-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    @Override
    protected void parseValue() {

    }

    public void setCommand(Command command) {
        AppLog.debug("WriteWithoutResponseCharacteristic", "setCommand(" + command + ")");
        // command must not be null, since toBytes is called on it directly.
        this.value = command.toBytes();
        AppLog.debug("WriteWithoutResponseCharacteristic",
                "mValue=" + (value == null ? null : SystemUtils.bytesToString(value)));
    }
}
