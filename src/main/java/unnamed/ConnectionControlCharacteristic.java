/*
 * A connection-control characteristic whose value is built for writing and never parsed.
 */
package unnamed;

import java.util.UUID;

public class ConnectionControlCharacteristic extends BaseCharacteristic {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("f000ccc2-0451-4000-b000-000000000000");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    @Override
    protected void parseValue() {
    }

    public void setConnectionParams(short minimumInterval, short maximumInterval, short timeout) {
        // Eight bytes: the minimum interval, the maximum interval, two zero bytes, then the
        // timeout. Each short is written as its low byte followed by its high byte.
        this.value = new byte[]{SystemUtils.shortLowByte(minimumInterval), SystemUtils.shortHighByte(minimumInterval), SystemUtils.shortLowByte(maximumInterval), SystemUtils.shortHighByte(maximumInterval), 0, 0, SystemUtils.shortLowByte(timeout), SystemUtils.shortHighByte(timeout)};
    }
}
