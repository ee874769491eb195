/*
 * Characteristic whose value splits at the first 0xFF byte into a model string and a dotted
 * version string. Without a separator both become empty, and a null value leaves the earlier
 * results in place.
 */
package unnamed;

import java.util.UUID;

/**
 * Value format: [model]0xFF[version]. The model is read as a string; the version
 * characters are joined into a dotted string.
 */
public class ModelAndVersionCharacteristic extends BaseCharacteristic {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009e04-a37d-e411-bedb-50ed7800a5a5");

    private String model;

    private String version;

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    @Override
    protected void parseValue() {
        AppLog.debug("ModelAndVersionCharacteristic", "parse()");
        AppLog.debug("ModelAndVersionCharacteristic",
                "mValue=" + (value == null ? null : SystemUtils.bytesToString(value)));

        if (value == null) {
            return;
        }
        int separator = -1;
        for (int i = 0; i < value.length; i++) {
            // A byte of -1 is 0xFF in Java's signed byte type.
            if (value[i] == -1) {
                separator = i;
                break;
            }
        }
        if (separator >= 0) {
            model = new String(value, 0, separator);
            version = "";
            for (int i = separator + 1; i < value.length; i++) {
                version += (char) value[i];
                // Dots follow only the first two version characters, so 31 32 33 gives "1.2.3" and
                // 31 32 gives "1.2." with a dot at the end.
                if (i == separator + 1 || i == separator + 1 + 1) {
                    version += ".";
                }
            }
        } else {
            model = "";
            version = "";
        }
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }
}
