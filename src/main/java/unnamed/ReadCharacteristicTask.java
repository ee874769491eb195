package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import java.util.UUID;

/**
 * Reads one characteristic and keeps the profile's parsed copy in spec. Only a read result with a
 * matching UUID finishes the task.
 */
public abstract class ReadCharacteristicTask extends BleTaskBase {

    private UUID serviceUuid;
    private UUID characteristicUuid;
    private int failCode;

    /**
     * Null until a read succeeds. Subclasses cast it to the type they expect.
     */
    protected CharacteristicSpec spec;

    public ReadCharacteristicTask(UUID serviceUuid, UUID characteristicUuid, int failCode) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.failCode = failCode;
    }

    @Override
    public void start() {
        BluetoothGattCharacteristic characteristic = connection.getGattConnection().getService(serviceUuid).getCharacteristic(characteristicUuid);
        connection.getGattConnection().readCharacteristic(characteristic);
    }

    @Override
    public boolean handleMessage(Message message) {
        CharacteristicData data;
        int status;
        boolean result = false;
        switch (message.what) {
            case 1010:
                status = (int) ((MessageAttachment) message.obj).get("attachment.gatt.status");
                data = (CharacteristicData) ((MessageAttachment) message.obj).get("attachment.gatt.characteristic.data");
                // Results for other characteristics return false and are not consumed.
                if (characteristicUuid.equals(data.characteristicUuid)) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        callback.onError(failCode);
                    } else {
                        // The profile builds the object from the returned data, so its concrete
                        // type is decided there.
                        spec = connection.getProfile().createCharacteristic(data);
                        if (spec instanceof StandbyStateCharacteristic) {
                            AppLog.debug("AbstractBleDevice", "AbstractReadCharacteristicTask 遥控器当前状态: " + spec.getValue()[0]);
                        }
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
