package unnamed;

public class PercentCommandA0 extends PercentCommand {

    public static final int CODE = 0xA0;

    /**
     * The percent is scaled by 100, so 42.5 is sent as 4250.
     */
    public PercentCommandA0(float percent) {
        setPercent(percent);
    }

    @Override
    public byte getCode() {
        return (byte) CODE;
    }
}
