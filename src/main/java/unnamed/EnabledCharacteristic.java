package unnamed;

import java.util.UUID;

public class EnabledCharacteristic extends BaseCharacteristic {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009e08-a37d-e411-bedb-50ed7800a5a5");

    private boolean enabled;

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    @Override
    protected void parseValue() {
        // A single zero byte means enabled
        if (value != null && value.length == 1) {
            enabled = value[0] == 0 ? true : false;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
