package unnamed;

import java.util.Date;
import java.util.UUID;

/**
 * The time characteristic of the data service. Its raw bytes are stored, but parseValue derives
 * nothing from them.
 */
public class TimeCharacteristic extends BaseCharacteristic {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009f07-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    @Override
    protected void parseValue() {
    }

    public Date getTime() {
        return null;
    }
}
