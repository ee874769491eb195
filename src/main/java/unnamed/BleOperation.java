package unnamed;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Operations on one BLE device picked by UUID, with a listener for connection state changes.
 */
public interface BleOperation {
    /**
     * Listener of event occurs in connected device.
     */
    public interface ConnectionListener {
        /**
         * Invoked on connection state changed.
         * @param device Responsed BLE device.
         * @param newState The changed state.
         */
        void onConnectionStateChanged(BluetoothDevice device, int newState);
    }

    void connect();

    void disconnect();

    void release();

    /**
     * Registers listener about connected device.
     * @param listener The listener.
     */
    void setListener(BleOperation.ConnectionListener listener);

    void setDeviceUuid(UUID uuid);
}
