/*
 * Reads the standby-state characteristic, but when the service lacks that characteristic it ends
 * as a finished task that read nothing.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;

public class ReadDeviceStandbyStateTask extends ReadCharacteristicTask {

    public ReadDeviceStandbyStateTask() {
        super(CarControlService.SERVICE_UUID, StandbyStateCharacteristic.CHARACTERISTIC_UUID,
                ResultCodes.READ_STANDBY_STATE_FAILED);
    }

    @Override
    public void start() {
        BluetoothGattCharacteristic characteristic = connection.getGattConnection().getService(CarControlService.SERVICE_UUID)
                .getCharacteristic(StandbyStateCharacteristic.CHARACTERISTIC_UUID);
        // Without the characteristic, the task reports done and never issues a read.
        if (characteristic != null) {
            connection.getGattConnection().readCharacteristic(characteristic);
        } else {
            callback.onDone();
        }
    }

    @Override
    protected String taskName() {
        return "ReadDeviceStandbyStateTask";
    }

    public boolean isStandby() {
        // With no spec held, the device counts as on standby.
        if (this.spec == null) {
            return true;
        }
        return ((StandbyStateCharacteristic) this.spec).isStandby();
    }
}
