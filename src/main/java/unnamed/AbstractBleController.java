package unnamed;

import java.util.UUID;

/**
 * The base class of BLE operation.
 */
public abstract class AbstractBleController implements BleOperation {

    /**
     * The listener of BLE event.
     */
    protected BleOperation.ConnectionListener listener;
    /**
     * Identifies the device to operate on; null until setDeviceUuid is called.
     */
    protected UUID deviceUuid;

    @Override
    public void setListener(BleOperation.ConnectionListener listener) {
        // Replaces any earlier listener.
        this.listener = listener;
    }

    @Override
    public void setDeviceUuid(UUID deviceUuid) {
        this.deviceUuid = deviceUuid;
    }
}
