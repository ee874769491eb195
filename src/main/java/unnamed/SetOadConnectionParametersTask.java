package unnamed;

import android.os.Message;

/**
 * Checks that the device offers the connection control service before a firmware update.
 */
public class SetOadConnectionParametersTask extends SingleTask {
    @Override
    public void start() {
        // Fails with NO_CONNECTION_CONTROL_SERVICE when the device lacks the connection control
        // service; otherwise it finishes at once.
        if (this.connection.getGattConnection()
                .getService(ConnectionControlService.SERVICE_UUID) == null) {
            this.callback.onError(ResultCodes.NO_CONNECTION_CONTROL_SERVICE);
            return;
        }
        AppLog.debug("SetOadConnectionParametersTask", "this feature has not been tested, so just return true");
        this.callback.onDone();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages and cancel are forwarded to the current subtask.
        return this.task.handleMessage(msg);
    }

    @Override
    public void cancel() {
        this.task.cancel();
    }

    @Override
    protected String taskName() {
        return "SetOadConnectionParametersTask";
    }

    /**
     * Subtask results are passed unchanged to this task's callback.
     */
    @Override
    public void onDone() {
        this.callback.onDone();
    }

    @Override
    public void onError(int error) {
        this.callback.onError(error);
    }
}
