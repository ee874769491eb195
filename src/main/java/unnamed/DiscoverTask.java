/*
 * Starts GATT service discovery and finishes on the services-discovered message, with
 * DISCOVER_FAILED on a non-zero status and done otherwise.
 */
package unnamed;

import android.os.Message;

public class DiscoverTask extends BleTaskBase {

    @Override
    public void start() {
        connection.getGattConnection().discoverServices();
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean result = false;
        int status;
        switch (message.what) {
            case BleCarConnection.MSG_SERVICES_DISCOVERED:
                status = (int) ((MessageAttachment) message.obj).get("attachment.gatt.status");
                if (status != 0) {
                    callback.onError(ResultCodes.DISCOVER_FAILED);
                } else {
                    callback.onDone();
                }
                // The message is marked handled in both outcomes.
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
        return "DiscoverTask";
    }
}
