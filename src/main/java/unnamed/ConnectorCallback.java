/*
 * Carries the same event methods as the platform BluetoothGattCallback plus a bond-state event,
 * each taking only status codes, states, an RSSI, or the characteristic or descriptor concerned.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The GATT and bond events of one GattConnection, handed on without the BluetoothGatt.
 */
public interface ConnectorCallback {
    void onBondStateChanged(int status, int state);

    void onConnectionStateChange(int status, int newState);

    void onServicesDiscovered(int status);

    void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

    void onDescriptorRead(BluetoothGattDescriptor descriptor, int status);

    void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status);

    /**
     * As with the platform GATT callback, rssi is meaningful only when status reports success.
     */
    void onReadRemoteRssi(int rssi, int status);
}
