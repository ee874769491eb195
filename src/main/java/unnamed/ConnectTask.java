package unnamed;

import android.os.Message;

public class ConnectTask extends BleTaskBase {

    @Override
    public void start() {
        connection.getGattConnection().connect();
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean result = false;
        int status;
        int gattProfileState;
        switch (message.what) {
            case 1008:
                status = (int) ((MessageAttachment) message.obj).get("attachment.gatt.status");
                gattProfileState = (int) ((MessageAttachment) message.obj).get("attachment.gatt.state");
                // Any non-zero status fails. With status zero, state 2 finishes and state 0 fails.
                if (status != 0) {
                    callback.onError(ResultCodes.CONNECT_FAILED);
                } else if (gattProfileState == 2) {
                    callback.onDone();
                } else if (gattProfileState == 0) {
                    callback.onError(ResultCodes.CONNECT_FAILED);
                }
                // Other states are consumed without a callback, so the task keeps waiting.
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
        return "ConnectTask";
    }
}
