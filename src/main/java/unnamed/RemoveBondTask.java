/*
 * Ends a device's bond state. It finishes at once when Bluetooth is off or the device is not
 * bonded. Otherwise it disconnects GATT and, when enabled, waits for bond-state messages:
 * BOND_NONE completes the task and GATT status 257 fails it. Destroy messages, and Bluetooth
 * turning off, also complete it.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.os.Message;

/**
 * Remove remembered pairing information.
 */
public class RemoveBondTask extends BleTaskBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void start() {
        if (!BluetoothUtils.isBluetoothEnabled(this.connection.getContext())) {
            this.callback.onDone();
        } else if (this.connection.getGattConnection().getBondState() ==
                BluetoothDevice.BOND_NONE) {
            this.callback.onDone();
        } else {
            this.connection.getGattConnection().disconnect();
            if (!this.enabled) {
                this.callback.onDone();
                return;
            }
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        int state;
        switch (msg.what) {
            // Every bond-state message is consumed (returns true), including unexpected states,
            // which are only logged.
            case BleCarConnection.MSG_BOND_STATE_CHANGED:
                MessageAttachment attachment = (MessageAttachment) msg.obj;
                int status = (Integer) attachment.get("attachment.gatt.status");
                state = (Integer) attachment.get("attachment.gatt.state");
                // 257 is the GATT failure status
                if (status == 257) {
                    this.callback.onError(ResultCodes.REMOVE_BOND_FAILED);
                    return true;
                } else if (state == BluetoothDevice.BOND_NONE) {
                    this.callback.onDone();
                    return true;
                } else {
                    AppLog.warn("RemoveBondTask", "why receive MSG_ON_BOND_STATE_CHANGE with status "
                            + status + " and state " + state);
                    return true;
                }
            // Completes the task but returns false, so the message still reaches other handlers.
            case BleCarConnection.MSG_DESTROY:
                this.callback.onDone();
                return false;
            // Only the change to off completes the task. Switching on is ignored.
            case BleCarConnection.MSG_BLE_STATE_CHANGED:
                if (!((Boolean)
                        ((MessageAttachment) msg.obj).get("attachment.ble.state")).booleanValue()) {
                    this.callback.onDone();
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    protected String taskName() {
        return "RemoveBondTask";
    }
}
