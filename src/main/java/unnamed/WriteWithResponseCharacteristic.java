package unnamed;

import java.util.UUID;

public class WriteWithResponseCharacteristic extends BaseCharacteristic {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009e03-a37d-e411-bedb-50ed7800a5a5");

    private WriteValue response;

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    @Override
    protected void parseValue() {
        AppLog.debug("WriteWithResponseCharacteristic", "parse()");
        AppLog.debug("WriteWithResponseCharacteristic",
                "mValue=" + (value == null ? null : SystemUtils.bytesToString(value)));

        // Other lengths, or a null value, keep the earlier response.
        if (value == null || value.length != 2) {
            return;
        }
        // Bytes are swapped: first takes value[1] and second takes value[0].
        response = new WriteValue(value[1], value[0]);
    }

    public WriteValue getResponse() {
        return response;
    }

    public void setCommand(Command command) {
        AppLog.debug("WriteWithResponseCharacteristic", "setCommand(" + command + ")");
        // Replaces the value with the command's encoded frame. A null command throws
        // NullPointerException.
        this.value = command.toBytes();
        AppLog.debug("WriteWithResponseCharacteristic",
                "mValue=" + (value == null ? null : SystemUtils.bytesToString(value)));
    }

    /**
     * Holds a two-byte response. The constants name possible byte values.
     */
    public static class WriteValue {

        public static final byte VALUE_0 = 0x00;

        public static final byte VALUE_1 = 0x01;

        public static final byte VALUE_2 = 0x02;

        public final byte first;

        public final byte second;

        public WriteValue(byte first, byte second) {
            this.first = first;
            this.second = second;
        }
    }
}
