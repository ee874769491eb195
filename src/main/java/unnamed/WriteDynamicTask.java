/*
 * Writes a characteristic as CharacteristicTask does, but asks the subclass for the spec and the
 * fail code only when start runs, so both can depend on state set after construction. The write
 * result for that characteristic's UUID ends the task. A non-success status reports the fail code;
 * otherwise the task reports done after the profile rebuilds result from the written data.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

public abstract class WriteDynamicTask extends BleTaskBase {

    private CharacteristicSpec spec;
    private int failCode;

    protected CharacteristicSpec result;

    @Override
    public void start() {
        spec = getSpec();
        failCode = getFailCode();

        BluetoothGattCharacteristic characteristic = connection.getGattConnection().getGattCharacteristic(spec);
        connection.getGattConnection().writeCharacteristic(characteristic);
    }

    @Override
    public boolean handleMessage(Message message) {
        CharacteristicData data;
        int status;
        boolean result = false;
        switch (message.what) {
            case BleCarConnection.MSG_GATT_CHARACTERISTIC_WRITE:
                status = (int) ((MessageAttachment) message.obj).get("attachment.gatt.status");
                data = (CharacteristicData) ((MessageAttachment) message.obj).get("attachment.gatt.characteristic.data");
                // spec is set only in start, so handleMessage must not run before start.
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

    protected abstract CharacteristicSpec getSpec();

    protected abstract int getFailCode();
}
