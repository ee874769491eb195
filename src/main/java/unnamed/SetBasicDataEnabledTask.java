/*
 * Sends the basic-data enable or disable command and records the new state in the store once the
 * device accepts it. Without force, which the two-argument constructor leaves false, start skips
 * the write when the store already holds the wanted state.
 */
package unnamed;

public class SetBasicDataEnabledTask extends AbstractSetDataEnabledTask {

    private DeviceDataStore deviceDataStore;
    private boolean enabled;
    private boolean force;

    public SetBasicDataEnabledTask(DeviceDataStore deviceDataStore, boolean enabled) {
        super(new ToggleCommandD0(enabled), ResultCodes.SET_BASIC_DATA_ENABLED_FAILED);
        this.deviceDataStore = deviceDataStore;
        this.enabled = enabled;
    }

    public SetBasicDataEnabledTask(DeviceDataStore deviceDataStore, boolean enabled, boolean force) {
        this(deviceDataStore, enabled);
        this.force = force;
    }

    @Override
    protected String taskName() {
        return "SetBasicDataEnabledTask";
    }

    @Override
    public void start() {
        if (force || deviceDataStore.isBasicDataEnabled() != enabled) {
            super.start();
        } else {
            // The skip path reports done straight to the callback, bypassing this class's onDone.
            callback.onDone();
        }
    }

    @Override
    public void onDone() {
        // Written only here, so a failed or skipped write leaves the stored flag as it was.
        deviceDataStore.setBasicDataEnabled(enabled);
        super.onDone();
    }
}
