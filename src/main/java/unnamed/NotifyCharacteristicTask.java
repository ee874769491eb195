/*
 * Switches notification or indication of one characteristic, named by service and characteristic
 * UUID. Each subclass fixes the UUIDs, the mode and the fail code in its constructor. start does
 * the local and the remote step, and handleMessage waits for the descriptor-write message. Both
 * report to the callback with the same fail code.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Message;

import java.util.UUID;

/**
 * Sets the local notification flag and then writes the config descriptor. The task finishes only
 * when the write result for that descriptor arrives, or at once with the error when the local flag
 * can't be set.
 */
public abstract class NotifyCharacteristicTask extends BleTaskBase {

    private UUID serviceUuid;
    private UUID characteristicUuid;
    /**
     * When true, the descriptor gets the indication value, and only enabling is allowed.
     */
    private boolean indicate;
    /**
     * True turns reports on, false turns them off.
     */
    private boolean enable;
    private int failCode;

    public NotifyCharacteristicTask(UUID serviceUuid, UUID characteristicUuid, boolean indicate, boolean enable, int failCode) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.indicate = indicate;
        this.enable = enable;
        this.failCode = failCode;
    }

    @Override
    public void start() {
        BluetoothGattCharacteristic characteristic = connection.getGattConnection().getService(serviceUuid).getCharacteristic(characteristicUuid);
        // This is the standard client configuration descriptor, whose value tells the device
        // whether to send notifications or indications.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CharacteristicSpec.CLIENT_CONFIG_UUID);
        boolean ok = connection.getGattConnection().setCharacteristicNotification(characteristic, enable);
        if (!ok) {
            callback.onError(failCode);
            return;
        }
        // Example combinations: indicate with enable writes ENABLE_INDICATION_VALUE, and notify
        // with enable writes ENABLE_NOTIFICATION_VALUE. Notify without enable writes
        // DISABLE_NOTIFICATION_VALUE. Indicate without enable throws before any descriptor write.
        if (indicate) {
            if (!enable) {
                throw new RuntimeException();
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else {
            if (enable) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
        }
        connection.getGattConnection().writeDescriptor(descriptor);
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean result = false;
        int status;
        switch (message.what) {
            case BleCarConnection.MSG_GATT_DESCRIPTOR_WRITE:
                status = (int) ((MessageAttachment) message.obj).get("attachment.gatt.status");
                AppLog.debug(taskName(), "status=" + status);
                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) ((MessageAttachment) message.obj).get("attachment.gatt.descriptor");
                // Only the descriptor UUID is compared, so any client-config write result is taken
                // as this task's, while writes to other descriptors return false.
                if (descriptor.getUuid().equals(CharacteristicSpec.CLIENT_CONFIG_UUID)) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        callback.onError(failCode);
                    } else {
                        callback.onDone();
                    }
                    result = true;
                }
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void cancel() {
    }
}
