/*
 * Wraps one BluetoothGatt link and funnels every GATT and bond event into a single
 * ConnectorCallback. setCallback and setDevice must come before connect, because connect
 * dereferences device and every forwarded event dereferences callback. The gatt field is null
 * before connect and after close. getService, disconnect and close tolerate that, but the other
 * GATT operations need an open link. Read, write and discovery results arrive later through the
 * callback, and their boolean return only tells whether the request was started.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.UUID;

/**
 * The GATT link to one device: BluetoothGatt calls, with every callback handed to the
 * ConnectorCallback. Bond changes come in through onBondStateChanged.
 */
public class GattConnection {

    private final Context context;
    private ConnectorCallback callback;
    private BluetoothDevice device;
    private BluetoothGatt gatt;

    /**
     * One callback object serves every link this instance opens. It drops the BluetoothGatt
     * argument, so the receiver cannot tell links apart and always reaches the current callback
     * field.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            callback.onConnectionStateChange(status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            callback.onServicesDiscovered(status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            callback.onCharacteristicRead(characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            callback.onCharacteristicWrite(characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            callback.onCharacteristicChanged(characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            callback.onDescriptorRead(descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            callback.onDescriptorWrite(descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            callback.onReadRemoteRssi(rssi, status);
        }
    };

    public GattConnection(Context context) {
        this.context = context;
    }

    public void setCallback(ConnectorCallback callback) {
        this.callback = callback;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * The bond change is reported with GATT_SUCCESS in the status slot, so the receiver gets the
     * same two-argument shape as a successful GATT event.
     */
    public void onBondStateChanged(int state) {
        callback.onBondStateChanged(BluetoothGatt.GATT_SUCCESS, state);
    }

    /**
     * Opens a new link each time; a link left open is closed first.
     */
    public void connect() {
        // Closing first releases the previous BluetoothGatt before the field is overwritten, so at
        // most one link is held at a time.
        close();
        // With autoConnect false, Android makes a direct connection attempt instead of waiting in
        // the background for the device to show up.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public void disconnect() {
        if (gatt != null) {
            // The gatt object is kept, so the disconnect is still reported through
            // onConnectionStateChange and close can release it afterwards.
            gatt.disconnect();
        }
    }

    public void close() {
        if (gatt != null) {
            gatt.close();
            // Clearing the field makes a second close do nothing and makes getService return null
            // from then on.
            gatt = null;
        }
    }

    public boolean discoverServices() {
        return gatt.discoverServices();
    }

    public BluetoothGattService getService(UUID uuid) {
        return gatt == null ? null : gatt.getService(uuid);
    }

    /**
     * The device's characteristic for spec, holding spec's value.
     */
    public BluetoothGattCharacteristic getGattCharacteristic(CharacteristicSpec spec) {
        // Looks up spec's service by that service's UUID, then the characteristic by spec's own
        // UUID. setValue writes into the characteristic object the link hands out, so a
        // writeCharacteristic right after this sends spec's bytes.
        BluetoothGattCharacteristic characteristic = getService(spec.getService().getUuid()).getCharacteristic(spec.getUuid());
        characteristic.setValue(spec.getValue());
        return characteristic;
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // false means the stack did not start the request and no callback will follow for it.
        // Android allows only one outstanding GATT operation at a time.
        return gatt.readCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return gatt.writeCharacteristic(characteristic);
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return gatt.writeDescriptor(descriptor);
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // This only turns on local delivery of changes. The remote side also needs its
        // notification descriptor written through writeDescriptor.
        return gatt.setCharacteristicNotification(characteristic, enable);
    }

    public boolean readRemoteRssi() {
        return gatt.readRemoteRssi();
    }

    public int getBondState() {
        return device.getBondState();
    }

    public boolean createBond() {
        // true only means bonding has begun. The outcome arrives later through onBondStateChanged.
        return device.createBond();
    }

    /**
     * Clears the system's cache of the device's services through BluetoothGatt's hidden refresh().
     */
    public boolean refreshCache() {
        try {
            // refresh is looked up by name at run time. A missing method, a failed invocation or
            // no open link all end in the catch, which logs the failure and returns false.
            return (Boolean) BluetoothGatt.class.getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            AppLog.error("GattConnection", "refresh", e);
            return false;
        }
    }
}
