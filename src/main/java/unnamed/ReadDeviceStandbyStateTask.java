package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;

public class ReadDeviceStandbyStateTask extends ReadCharacteristicTask {

    public ReadDeviceStandbyStateTask() {
        super(ServiceRegistry.SERVICE_UUID, EnabledCharacteristic.CHARACTERISTIC_UUID,
                ResultCodes.READ_STANDBY_STATE_FAILED);
    }

    @Override
    public void start() {
        BluetoothGattCharacteristic characteristic = connection.getGattConnection().getService(ServiceRegistry.SERVICE_UUID)
                .getCharacteristic(EnabledCharacteristic.CHARACTERISTIC_UUID);
        // A device without this characteristic completes at once without a read.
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
        // A null spec counts as standby.
        if (this.spec == null) {
            return true;
        }
        return ((EnabledCharacteristic) this.spec).isEnabled();
    }
}
