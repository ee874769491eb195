/*
 * Sends the horizontal-alignment toggle command through CharacteristicWriteTask; isEnabled returns
 * the requested state, not one read back from the device.
 */
package unnamed;

public class SetHorizontalAlignmentTask extends CharacteristicWriteTask {

    private boolean enabled;

    public SetHorizontalAlignmentTask(boolean enabled) {
        super(new ToggleCommandB4(enabled), ResultCodes.SET_HORIZONTAL_ALIGNMENT_FAILED);
        this.enabled = enabled;
    }

    @Override
    protected String taskName() {
        return "SetHorizontalAlignmentTask";
    }

    public boolean isEnabled() {
        return enabled;
    }
}
