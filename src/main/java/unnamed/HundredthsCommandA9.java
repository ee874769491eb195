/*
 * The same frame as HundredthsCommandA0, but with the code byte 0xA9. Everything else comes from
 * HundredthsCommand.
 */
package unnamed;

public class HundredthsCommandA9 extends HundredthsCommand {

    public static final int CODE = 0xA9;

    /**
     * Values are stored as hundredths, so 7.25 encodes as 725.
     */
    public HundredthsCommandA9(float value) {
        setScaledValue(value);
    }

    @Override
    public byte getCode() {
        return (byte) CODE;
    }
}
