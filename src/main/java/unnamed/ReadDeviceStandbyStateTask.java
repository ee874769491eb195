package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;

public class ReadDeviceStandbyStateTask extends ReadCharacteristicTask {

    public ReadDeviceStandbyStateTask() {
        super(ServiceRegistry.SERVICE_UUID, OadStatusCharacteristic.CHARACTERISTIC_UUID,
                100222);
    }

    @Override
    public void execute() {
        BluetoothGattCharacteristic characteristic = connection.getGattClient().getService(ServiceRegistry.SERVICE_UUID)
                .getCharacteristic(OadStatusCharacteristic.CHARACTERISTIC_UUID);
        // A device without this characteristic completes at once without a read.
        if (characteristic != null) {
            connection.getGattClient().readCharacteristic(characteristic);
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
        return ((OadStatusCharacteristic) this.spec).isEnabled();
    }
}
