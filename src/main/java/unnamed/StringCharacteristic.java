package unnamed;

/**
 * The base class of characteristic which represents a string value.
 */
public abstract class StringCharacteristic extends BaseCharacteristic {

    protected String stringValue;

    @Override
    protected void parseValue() {
        // Decodes with the platform default charset; a null value keeps the previous string.
        if (super.value != null) {
            this.stringValue = new String(super.value);
        }
    }
}
