/*
 * Sends the voltage-data enable or disable command and records the new state in the store after
 * the device accepts it. When force is false, as with the two-argument constructor, start skips
 * the write if the store already holds the wanted state.
 */
package unnamed;

public class SetVoltageDataEnabledTask extends AbstractSetDataEnabledTask {

    private DeviceDataStore deviceDataStore;
    private boolean enabled;
    private boolean force;

    public SetVoltageDataEnabledTask(DeviceDataStore deviceDataStore, boolean enabled) {
        super(new ToggleCommandD4(enabled), ResultCodes.SET_VOLTAGE_DATA_ENABLED_FAILED);
        this.deviceDataStore = deviceDataStore;
        this.enabled = enabled;
    }

    public SetVoltageDataEnabledTask(DeviceDataStore deviceDataStore, boolean enabled, boolean force) {
        this(deviceDataStore, enabled);
        this.force = force;
    }

    @Override
    protected String taskName() {
        return "SetVoltageDataEnabledTask";
    }

    @Override
    public void start() {
        if (force || deviceDataStore.isVoltageDataEnabled() != enabled) {
            super.start();
        } else {
            // Calls the callback directly, so this class's onDone never runs on this path.
            callback.onDone();
        }
    }

    @Override
    public void onDone() {
        // Reached only after a completed write, so a failed or skipped write leaves the flag
        // unchanged.
        deviceDataStore.setVoltageDataEnabled(enabled);
        super.onDone();
    }
}
