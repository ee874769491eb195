/*
 * Toggle command with code 0xA1, built with payload 1 for on and 0 for off.
 */
package unnamed;

public class ToggleCommandA1 extends ToggleCommand {

    public static final byte CODE = (byte) 0xA1;

    public ToggleCommandA1(boolean on) {
        value = on ? 1 : 0;
    }

    @Override
    public byte getCode() {
        return CODE;
    }
}
