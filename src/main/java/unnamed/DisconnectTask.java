/*
 * Disconnects and closes the GATT connection and reports done at once, without waiting for a
 * message; when Bluetooth is off, it skips both calls and is done straight away.
 */
package unnamed;

import android.os.Message;

public class DisconnectTask extends BleTaskBase {

    @Override
    public void start() {
        if (!BluetoothUtils.isBluetoothEnabled(connection.getContext())) {
            callback.onDone();
            return;
        }
        connection.getGattConnection().disconnect();
        connection.getGattConnection().close();

        callback.onDone();
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    @Override
    public void cancel() {
    }

    @Override
    protected String taskName() {
        return "DisconnectTask";
    }
}
