/*
 * Sends the head-light toggle command through CharacteristicWriteTask; isEnabled returns the
 * requested state, not one read back from the device.
 */
package unnamed;

public class SetHeadLightStateTask extends CharacteristicWriteTask {

    private boolean enabled;

    public SetHeadLightStateTask(boolean enabled) {
        super(new ToggleCommandA2(enabled), ResultCodes.SET_HEAD_LIGHT_FAILED);
        this.enabled = enabled;
    }

    @Override
    protected String taskName() {
        return "SetHeadLightStateTask";
    }

    public boolean isEnabled() {
        return enabled;
    }
}
