/*
 * Sends the battery-data enable or disable command and records the new state in the store after
 * the device accepts it. Unless force is set (it stays false with the two-argument constructor),
 * start skips the write when the store already matches.
 */
package unnamed;

public class SetBatteryDataEnabledTask extends AbstractSetDataEnabledTask {

    private DeviceDataStore deviceDataStore;
    private boolean enabled;
    private boolean force;

    public SetBatteryDataEnabledTask(DeviceDataStore deviceDataStore, boolean enabled) {
        super(new ToggleCommandD1(enabled), ResultCodes.SET_BATTERY_DATA_ENABLED_FAILED);
        this.deviceDataStore = deviceDataStore;
        this.enabled = enabled;
    }

    public SetBatteryDataEnabledTask(DeviceDataStore deviceDataStore, boolean enabled, boolean force) {
        this(deviceDataStore, enabled);
        this.force = force;
    }

    @Override
    protected String taskName() {
        return "SetBatteryDataEnabledTask";
    }

    @Override
    public void start() {
        if (force || deviceDataStore.isBatteryDataEnabled() != enabled) {
            super.start();
        } else {
            // Goes straight to the callback, so this class's onDone does not run.
            callback.onDone();
        }
    }

    @Override
    public void onDone() {
        // The only write to this flag, so a failed or skipped write keeps the old value.
        deviceDataStore.setBatteryDataEnabled(enabled);
        super.onDone();
    }
}
