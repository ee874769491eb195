package unnamed;

public class PercentCommandA9 extends PercentCommand {

    public static final int CODE = 0xA9;

    /**
     * Values are stored as hundredths, so 7.25 percent encodes as 725.
     */
    public PercentCommandA9(float percent) {
        setPercent(percent);
    }

    @Override
    public byte getCode() {
        return (byte) CODE;
    }
}
