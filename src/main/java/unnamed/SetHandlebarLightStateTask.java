/*
 * Sends the handlebar-light toggle command through CharacteristicWriteTask; isEnabled returns the
 * requested state, not one read back from the device.
 */
package unnamed;

public class SetHandlebarLightStateTask extends CharacteristicWriteTask {

    private boolean enabled;

    public SetHandlebarLightStateTask(boolean enabled) {
        super(new ToggleCommandA7(enabled), ResultCodes.SET_HANDLEBAR_LIGHT_FAILED);
        this.enabled = enabled;
    }

    @Override
    protected String taskName() {
        return "SetHandlebarLightStateTask";
    }

    public boolean isEnabled() {
        return enabled;
    }
}
