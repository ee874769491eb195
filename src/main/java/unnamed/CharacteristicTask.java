/*
 * Writes one characteristic described by a CharacteristicSpec, then waits for the write-result
 * message for that characteristic. start looks up the GATT characteristic for the spec and asks
 * the GATT connection to write it. handleMessage reports to the callback: the fail code on a
 * non-success status, or done after the profile rebuilds the written data into result. Subclasses
 * give taskName and a static create that fills the spec.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

public abstract class CharacteristicTask extends BleTaskBase {

    private CharacteristicSpec spec;
    private int failCode;

    protected CharacteristicSpec result;

    public CharacteristicTask(CharacteristicSpec spec, int failCode) {
        this.spec = spec;
        this.failCode = failCode;
    }

    @Override
    public void start() {
        BluetoothGattCharacteristic characteristic = connection.getGattConnection().getGattCharacteristic(spec);
        connection.getGattConnection().writeCharacteristic(characteristic);
    }

    @Override
    public boolean handleMessage(Message message) {
        CharacteristicData data;
        int status;
        // This local result shadows the field; it only tells the caller whether the message was
        // consumed.
        boolean result = false;
        switch (message.what) {
            case BleCarConnection.MSG_GATT_CHARACTERISTIC_WRITE:
                status = (int) ((MessageAttachment) message.obj).get("attachment.gatt.status");
                data = (CharacteristicData) ((MessageAttachment) message.obj).get("attachment.gatt.characteristic.data");
                // Write results for other characteristics return false; only a UUID match consumes
                // the message.
                if (spec.getUuid().equals(data.characteristicUuid)) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        callback.onError(failCode);
                    } else {
                        this.result = connection.getProfile().createCharacteristic(data);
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
