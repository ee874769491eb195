package unnamed;

import android.os.Message;

/**
 * Base for commands sent to the write-with-response characteristic. Stage 0 runs a
 * WriteWithResponseTask. Stage 1 waits for a notification that carries the command's final state.
 */
public abstract class CharacteristicWriteTask extends SingleTask {

    private Command command;
    private int resultCode;

    public CharacteristicWriteTask(Command command, int resultCode) {
        this.command = command;
        this.resultCode = resultCode;
    }

    @Override
    public void start() {
        AppLog.debug(taskName(), "execute()");
        WriteWithResponseCharacteristic spec = (WriteWithResponseCharacteristic) connection.getProfile().findService(CarControlService.SERVICE_UUID)
                .createCharacteristic(WriteWithResponseCharacteristic.CHARACTERISTIC_UUID);
        // The command is stored on the shared spec before the write sub-task is started with that
        // spec.
        spec.setCommand(command);
        executeTask(new WriteWithResponseTask(spec, command, resultCode), 0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        AppLog.debug(taskName(), "handleMessage(" + msg + ")");
        // In stage 0 every message goes to the sub-task. Only stage 1 inspects responses itself.
        switch (stage) {
            case 0:
                return task.handleMessage(msg);
            case 1:
                switch (msg.what) {
                    case 1012:
                        CharacteristicData data = (CharacteristicData) ((MessageAttachment) msg.obj)
                                .get("attachment.gatt.characteristic.data");
                        CharacteristicSpec spec = connection.getProfile().createCharacteristic(data);
                        if (spec instanceof WriteWithResponseCharacteristic) {
                            WriteWithResponseCharacteristic.CommandResponse result = ((WriteWithResponseCharacteristic) spec).getResponse();
                            // A response for another command code is logged and still consumed, so
                            // it goes no further.
                            if (result.code != command.getCode()) {
                                AppLog.warn(taskName(), "receive a command response with id " + SystemUtils.byteToHex(result.code)
                                        + " instead of " + SystemUtils.byteToHex(command.getCode()));
                            } else {
                                // State 0 fails with this task's resultCode and 1 completes. State
                                // 2 is interim: the task keeps waiting. Any other state is
                                // consumed without finishing the task.
                                switch (result.state) {
                                    case 0:
                                        callback.onError(resultCode);
                                        break;
                                    case 1:
                                        callback.onDone();
                                        break;
                                    case 2:
                                        AppLog.debug(taskName(), "receive a command response with state " + result.state);
                                        break;
                                }
                            }
                            return true;
                        }
                }
        }
        return false;
    }


    @Override
    public void onDone() {
        AppLog.debug(taskName(), "onDone()");

        // Result 0 fails and 1 completes. Anything else, including the initial -1 when no final
        // state was seen, switches to waiting for a notification.
        switch (stage) {
            case 0:
                WriteWithResponseTask writeResult = (WriteWithResponseTask) task;
                switch (writeResult.getResult()) {
                    case 0:
                        callback.onError(resultCode);
                        break;
                    case 1:
                        callback.onDone();
                        break;
                    default:
                        AppLog.debug(taskName(), "set step STEP_WAIT_FOR_NOTIFICATION");
                        stage = 1;
                        break;
                }

        }
    }

    @Override
    public void onError(int code) {
        // Errors are only forwarded in stage 0. While waiting in stage 1 they do not end the task.
        switch (stage) {
            case 0:
                callback.onError(resultCode);
                break;
        }
    }
}
