package unnamed;

/**
 * The base class of characteristic whose value is an Integer.
 */
public abstract class IntCharacteristic extends BaseCharacteristic {

    protected int intValue;

    @Override
    protected void parseValue() {
        // A null value leaves the previous intValue in place.
        if (value != null) {
            int intValue = 0;
            // Little-endian, so the bytes {0x34, 0x12} give 0x1234.
            for (int i = 0; i < value.length; i++) {
                intValue += (value[i] & 0xff) << (i * 8);
            }
            this.intValue = intValue;
        }
    }
}
