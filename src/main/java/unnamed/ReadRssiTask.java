package unnamed;

import android.os.Message;

public class ReadRssiTask extends BleTaskBase {

    private int rssi;

    @Override
    public void start() {
        connection.getGattConnection().readRemoteRssi();
    }

    @Override
    public boolean handleMessage(Message message) {
        int status;
        int rssi;
        switch (message.what) {
            case 1015:
                status = (int) ((MessageAttachment) message.obj).get("attachment.gatt.status");
                rssi = (int) ((MessageAttachment) message.obj).get("attachment.gatt.rssi");
                // A non-zero status fails with 100006 and leaves the stored value unchanged.
                if (status != 0) {
                    callback.onError(ResultCodes.READ_RSSI_FAILED);
                    break;
                }
                this.rssi = rssi;
                callback.onDone();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void cancel() {
    }

    @Override
    protected String taskName() {
        return "ReadRssiTask";
    }

    /**
     * Returns 0 until a reading succeeds.
     */
    public int getRssi() {
        return rssi;
    }
}
