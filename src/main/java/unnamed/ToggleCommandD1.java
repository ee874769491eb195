/*
 * Toggle command with code 0xD1, built with payload 1 for on and 0 for off.
 */
package unnamed;

public class ToggleCommandD1 extends ToggleCommand {

    public static final byte CODE = (byte) 0xD1;

    public ToggleCommandD1(boolean on) {
        value = on ? 1 : 0;
    }

    @Override
    public byte getCode() {
        return CODE;
    }
}
