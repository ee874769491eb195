package unnamed;

public class SwitchCommandB extends ToggleCommand {
    public static final byte COMMAND_CODE = (byte) 0xA2;

    public SwitchCommandB(boolean isOn) {
        // On sends value 1 and off sends 0, both under code 0xA2.
        this.value = isOn ? 1 : 0;
    }

    @Override
    public byte getCode() {
        return COMMAND_CODE;
    }
}
