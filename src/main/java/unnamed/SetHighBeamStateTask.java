/*
 * Sends the high-beam toggle command through CharacteristicWriteTask; isEnabled returns the
 * requested state, not one read from the device.
 */
package unnamed;

public class SetHighBeamStateTask extends CharacteristicWriteTask {

    private boolean enabled;

    public SetHighBeamStateTask(boolean enabled) {
        super(new ToggleCommandA1(enabled), ResultCodes.SET_HIGH_BEAM_FAILED);
        this.enabled = enabled;
    }

    @Override
    protected String taskName() {
        return "SetHighBeamStateTask";
    }

    public boolean isEnabled() {
        return enabled;
    }
}
