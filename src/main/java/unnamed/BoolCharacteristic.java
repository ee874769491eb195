package unnamed;

/**
 * The base class of characteristic which represents a boolean value.
 */
public abstract class BoolCharacteristic extends StringCharacteristic {

    protected boolean enabledFlag;

    @Override
    protected void parseValue() {
        // Only a single-byte value updates the flag. Other lengths keep the old flag, and
        // stringValue is never set here.
        if (super.value != null && super.value.length == 1) {
            this.enabledFlag = super.value[0] != 0;
        }
    }

    public boolean isEnabled() {
        return this.enabledFlag;
    }

    /**
     * Sets the READ password: a 0x02 lead byte, then the text in the platform default charset;
     * parseValue is not run.
     */
    public void setReadPassword(String password) {
        byte[] bytes = password.getBytes();
        super.value = new byte[(bytes.length + 1)];
        super.value[0] = 2;
        System.arraycopy(bytes, 0, super.value, 1, bytes.length);
    }

    /**
     * Sets the WRITE password: same layout, but with a 0x00 lead byte.
     */
    public void setWritePassword(String password) {
        byte[] bytes = password.getBytes();
        super.value = new byte[(bytes.length + 1)];
        super.value[0] = 0;
        System.arraycopy(bytes, 0, super.value, 1, bytes.length);
    }
}
