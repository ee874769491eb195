/*
 * Turns the device's speed data on or off by giving the base task a ToggleCommandD2 and the code
 * SET_SPEED_DATA_ENABLED_FAILED. It keeps the DeviceDataStore flag in step with the command: start
 * may finish without sending, and onDone records the new value.
 */
package unnamed;

public class SetSpeedDataEnabledTask extends AbstractSetDataEnabledTask {

    private DeviceDataStore vehicle;
    private boolean enabled;
    /**
     * Stays false with the two-argument constructor, so the skip check in start applies.
     */
    private boolean force;

    public SetSpeedDataEnabledTask(DeviceDataStore vehicle, boolean enabled) {
        super(new ToggleCommandD2(enabled), ResultCodes.SET_SPEED_DATA_ENABLED_FAILED);
        this.vehicle = vehicle;
        this.enabled = enabled;
    }

    public SetSpeedDataEnabledTask(DeviceDataStore vehicle, boolean enabled, boolean force) {
        this(vehicle, enabled);
        this.force = force;
    }

    @Override
    protected String taskName() {
        return "SetSpeedDataEnabledTask";
    }

    @Override
    public void start() {
        // The command is skipped when the stored flag already matches, and done is reported at
        // once. Force sends it anyway.
        if (!force && vehicle.isSpeedDataEnabled() == enabled) {
            // This goes straight to the callback and bypasses this task's own onDone, so the store
            // is not rewritten.
            callback.onDone();
        } else {
            super.start();
        }
    }

    @Override
    public void onDone() {
        // Runs before super.onDone(), so the store holds the new value when the base completion
        // runs.
        vehicle.setSpeedDataEnabled(enabled);
        super.onDone();
    }
}
