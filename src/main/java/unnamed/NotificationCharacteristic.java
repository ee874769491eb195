/*
 * Characteristic that decodes each incoming value through CommandFactory. getCommand returns null
 * when the value is empty, has an unknown code or fails to parse.
 */
package unnamed;

import java.util.UUID;

public class NotificationCharacteristic extends BaseCharacteristic {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009e01-a37d-e411-bedb-50ed7800a5a5");

    private Command command;

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    @Override
    protected void parseValue() {
        AppLog.debug("NotificationCharacteristic",
                "parse()" + " mValue=" + (value == null ? null : SystemUtils.bytesToString(value)));
        command = CommandFactory.createCommand(value);
    }

    public Command getCommand() {
        return command;
    }
}
