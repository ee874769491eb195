/*
 * Characteristic used both to send commands and to read the device's two-byte reply. setCommand
 * stores a command's encoded bytes as the value, and parseValue turns a two-byte value into a
 * CommandResponse pairing the answered code with a state. Values of any other length leave the
 * previous response in place, which is null until the first valid reply.
 */
package unnamed;

import java.util.UUID;

public class WriteWithResponseCharacteristic extends BaseCharacteristic {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009e03-a37d-e411-bedb-50ed7800a5a5");

    private CommandResponse response;

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    @Override
    protected void parseValue() {
        AppLog.debug("WriteWithResponseCharacteristic", "parse()");
        AppLog.debug("WriteWithResponseCharacteristic",
                "mValue=" + (value == null ? null : SystemUtils.bytesToString(value)));

        if (value == null || value.length != 2) {
            return;
        }
        // Bytes are swapped: code takes value[1] and state takes value[0].
        response = new CommandResponse(value[1], value[0]);
    }

    public CommandResponse getResponse() {
        return response;
    }

    public void setCommand(Command command) {
        AppLog.debug("WriteWithResponseCharacteristic", "setCommand(" + command + ")");
        // The encoded command replaces the stored value outright. command must not be null, since
        // toBytes is called on it directly.
        this.value = command.toBytes();
        AppLog.debug("WriteWithResponseCharacteristic",
                "mValue=" + (value == null ? null : SystemUtils.bytesToString(value)));
    }

    /**
     * Holds a two-byte response: the command code it answers and the state. The constants name
     * the possible states.
     */
    public static class CommandResponse {

        public static final byte STATE_REFUSED = 0x00;

        public static final byte STATE_DONE = 0x01;

        public static final byte STATE_PENDING = 0x02;

        public final byte code;

        public final byte state;

        public CommandResponse(byte code, byte state) {
            this.code = code;
            this.state = state;
        }
    }
}
