/*
 * Holds the two settings every BLE scanner shares, the found-device listener and the device UUID,
 * in protected fields that subclasses read directly.
 */
package unnamed;

import java.util.UUID;

/**
 * The base class of BLE scanners.
 */
public abstract class AbstractBleScanner implements BleScanner {

    /**
     * The listener of the devices found.
     */
    protected BleScanner.ScanListener listener;
    /**
     * Identifies the device to operate on; null until setDeviceUuid is called.
     */
    protected UUID deviceUuid;

    @Override
    public void setListener(BleScanner.ScanListener listener) {
        // Replaces any earlier listener.
        this.listener = listener;
    }

    @Override
    public void setDeviceUuid(UUID deviceUuid) {
        // No null check, so passing null returns the UUID to its unset state.
        this.deviceUuid = deviceUuid;
    }
}
