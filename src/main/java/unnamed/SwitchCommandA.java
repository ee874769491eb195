package unnamed;

public class SwitchCommandA extends ToggleCommand {
    public static final byte COMMAND_CODE = (byte) 0xA7;

    public SwitchCommandA(boolean isOn) {
        // On sends value 1 and off sends 0, both under code 0xA7.
        this.value = isOn ? 1 : 0;
    }

    @Override
    public byte getCode() {
        return COMMAND_CODE;
    }
}
