/*
 * Makes sure the device is bonded. start finishes at once when it already is; otherwise it asks
 * the GATT connection to create a bond and waits for bond-state messages.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.os.Message;

public class CreateBondTask extends BleTaskBase {

    @Override
    public void start() {
        if (connection.getGattConnection().getBondState() == BluetoothDevice.BOND_BONDED) {
            callback.onDone();
        } else {
            connection.getGattConnection().createBond();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean result = false;
        int status;
        int bondState;
        switch (message.what) {
            case BleCarConnection.MSG_BOND_STATE_CHANGED:
                MessageAttachment attachments = (MessageAttachment) message.obj;
                status = (int) attachments.get("attachment.gatt.status");
                bondState = (int) attachments.get("attachment.gatt.state");
                // Status 257 is checked before the state and ends the task with
                // CREATE_BOND_FAILED. A bonded state ends it with done, and any other state is
                // only logged while the task keeps waiting.
                if (status == 257) {
                    callback.onError(ResultCodes.CREATE_BOND_FAILED);
                } else if (bondState == BluetoothDevice.BOND_BONDED) {
                    callback.onDone();
                } else {
                    AppLog.warn("CreateBondTask", "why receive MSG_ON_BOND_STATE_CHANGE with status " + status + " and state " + bondState);
                }
                // Every bond-state message is consumed, even one that leaves the task waiting.
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void cancel() {
    }

    @Override
    protected String taskName() {
        return "CreateBondTask";
    }
}
