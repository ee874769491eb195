/*
 * Toggle command with code 0xD3, built with payload 1 for on and 0 for off.
 */
package unnamed;

public class ToggleCommandD3 extends ToggleCommand {

    public static final byte CODE = (byte) 0xD3;

    public ToggleCommandD3(boolean on) {
        value = on ? 1 : 0;
    }

    @Override
    public byte getCode() {
        return CODE;
    }
}
