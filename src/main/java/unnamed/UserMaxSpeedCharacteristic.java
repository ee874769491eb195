/*
 * Characteristic holding forward and reverse speed limits decoded from a four-byte value. A null
 * value or any other length leaves the previous limits, which start at 0.
 */
package unnamed;

import java.util.UUID;

public class UserMaxSpeedCharacteristic extends BaseCharacteristic {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009e06-a37d-e411-bedb-50ed7800a5a5");

    private float maxSpeedForward;

    private float maxSpeedReverse;

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    @Override
    protected void parseValue() {
        AppLog.debug("UserMaxSpeedCharacteristic", "parse()");
        AppLog.debug("UserMaxSpeedCharacteristic",
                "mValue=" + (value == null ? null : SystemUtils.bytesToString(value)));

        // Two little-endian 16-bit values in hundredths: forward, then reverse
        if (value != null && value.length == 4) {
            // Example: C4 09 E8 03 gives 2500 and 1000, so 25.0 forward and 10.0 reverse.
            int fwd = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
            int rev = (value[2] & 0xFF) | ((value[3] & 0xFF) << 8);
            // Dividing by the double 100.0 keeps the fraction that integer division would drop.
            maxSpeedForward = (float) (fwd / 100.0);
            maxSpeedReverse = (float) (rev / 100.0);
        }
    }

    public float getMaxSpeedForward() {
        return maxSpeedForward;
    }

    public float getMaxSpeedReverse() {
        return maxSpeedReverse;
    }
}
