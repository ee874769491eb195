/*
 * A HundredthsCommand with the code byte 0xA0. Framing, scaling and the checksum all come from the
 * base class.
 */
package unnamed;

public class HundredthsCommandA0 extends HundredthsCommand {

    public static final int CODE = 0xA0;

    /**
     * The value is scaled by 100, so 42.5 is sent as 4250.
     */
    public HundredthsCommandA0(float value) {
        setScaledValue(value);
    }

    @Override
    public byte getCode() {
        return (byte) CODE;
    }
}
