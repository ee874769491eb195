package unnamed;

import android.annotation.SuppressLint;
import android.os.Message;

/**
 * Runs three steps in order: connection parameter setup, the image check, then sending the file.
 */
public class FirmwareUpdateTask extends SingleTask {

    private String firmwarePath;

    public FirmwareUpdateTask(String firmwarePath) {
        this.firmwarePath = firmwarePath;
    }

    @Override
    public void start() {
        executeTask(new SetOadConnectionParametersTask(), 0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return task.handleMessage(msg);
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onDone() {
        switch (stage) {
            case 0: // connection parameters set
                // Stage 1 has no child and advances straight to the firmware check.
                stage = 1;
                onDone();
                break;
            case 1: // check the firmware
                executeTask(new CheckFirmwareTask(), 2);
                break;
            case 2: // send the firmware file
                // task still holds the finished CheckFirmwareTask, so its info is read before
                // executeTask replaces it.
                OadIdentifyCharacteristic.FirmwareInfo firmwareInfo = ((CheckFirmwareTask)task).getFirmwareInfo();
                executeTask(new SendFirmwareFileTask(firmwareInfo, firmwarePath), 3);
                break;
            case 3:
                callback.onDone();
                break;
        }
    }

    @Override
    public void onError(int requestCode) {
        switch (stage) {
            case 0:
                // During setup, 100009 is treated as success and the update moves on to the check;
                // any other error ends the update.
                if (requestCode == ResultCodes.NO_CONNECTION_CONTROL_SERVICE) {
                    // ignore
                    AppLog.debug("FirmwareUpdateTask", "fail to set connection parameters because there's no connection control service.");
                    onDone();
                } else {
                    callback.onError(requestCode);
                }
                break;
            default:
                callback.onError(requestCode);
                break;
        }
    }

    @Override
    protected String taskName() {
        return "FirmwareUpdateTask";
    }
}
