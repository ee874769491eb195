/*
 * Declares a BLE scanner contract: the caller sets the service UUID to match and a ScanListener,
 * then calls startScan and stopScan around a scan. Each matching advertisement reaches the
 * listener with its device and RSSI; release is a separate call and no order for it is declared
 * here.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Scans for BLE devices advertising the service UUID given to setDeviceUuid, with a listener for
 * the devices found.
 */
public interface BleScanner {
    /**
     * Listener of the devices a scan finds.
     */
    public interface ScanListener {
        /**
         * Invoked for each advertisement that matches.
         * @param device The advertising BLE device.
         * @param rssi The signal strength of the advertisement.
         */
        void onDeviceFound(BluetoothDevice device, int rssi);
    }

    void startScan();

    void stopScan();

    void release();

    /**
     * Registers the listener of the devices found.
     * @param listener The listener.
     */
    void setListener(BleScanner.ScanListener listener);

    void setDeviceUuid(UUID uuid);
}
