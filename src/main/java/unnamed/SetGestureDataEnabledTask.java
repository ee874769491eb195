/*
 * Sends the gesture-data enable or disable command and stores the new state once the device
 * accepts it. With force false, the default of the two-argument constructor, start skips the write
 * whenever the store already records the wanted state.
 */
package unnamed;

public class SetGestureDataEnabledTask extends AbstractSetDataEnabledTask {

    private DeviceDataStore deviceDataStore;
    private boolean enabled;
    private boolean force;

    public SetGestureDataEnabledTask(DeviceDataStore deviceDataStore, boolean enabled) {
        super(new ToggleCommandD5(enabled), ResultCodes.SET_GESTURE_DATA_ENABLED_FAILED);
        this.deviceDataStore = deviceDataStore;
        this.enabled = enabled;
    }

    public SetGestureDataEnabledTask(DeviceDataStore deviceDataStore, boolean enabled, boolean force) {
        this(deviceDataStore, enabled);
        this.force = force;
    }

    @Override
    protected String taskName() {
        return "SetGestureDataEnabledTask";
    }

    @Override
    public void start() {
        if (force || deviceDataStore.isGestureDataEnabled() != enabled) {
            super.start();
        } else {
            // Reports done directly to the callback, so this class's onDone is skipped.
            callback.onDone();
        }
    }

    @Override
    public void onDone() {
        // Only a completed write reaches this line; an error or a skip leaves the flag untouched.
        deviceDataStore.setGestureDataEnabled(enabled);
        super.onDone();
    }
}
