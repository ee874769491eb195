/*
 * Asks the firmware-update identify characteristic for image info in stages run through
 * SingleTask.executeTask. The stages are: enable its notification (0), write type A (1), write
 * type B if no info has come yet (2), wait for the info (3), then disable the notification (4).
 * handleMessage checks every message for an identify notification and keeps the info before
 * passing the message to the stage's subtask. onDone is called back by each subtask and picks the
 * next stage. FirmwareUpdateTask reads getFirmwareInfo once this task is done.
 */
package unnamed;

import android.os.Message;

public class CheckFirmwareTask extends SingleTask {

    private boolean firmwareReady;

    private OadIdentifyCharacteristic.FirmwareInfo firmwareInfo;

    @Override
    public void start() {
        executeTask(new EnableOadIdentifyNotificationTask(), 0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;

        // a notification of the identify characteristic carries the image info
        if (msg.what == BleCarConnection.MSG_GATT_CHARACTERISTIC_CHANGED) {
            CharacteristicData data = (CharacteristicData) ((MessageAttachment) msg.obj).get("attachment.gatt.characteristic.data");
            CharacteristicSpec spec = connection.getProfile().createCharacteristic(data);
            // The check runs before the stage switch, so info that arrives while a write is still
            // pending is kept and seen by the next onDone.
            if (spec instanceof OadIdentifyCharacteristic) {
                firmwareReady = true;
                firmwareInfo = ((OadIdentifyCharacteristic)spec).getImageInfo();
            }
        }

        switch (stage) {
            case 0: // enable identify notification
            case 1: // write identify
            case 2: // write identify
                result = task.handleMessage(msg);
                break;
            case 3: // waiting for the identify notification
                // Stage 3 has no subtask; once the info is seen, the task calls its own onDone,
                // which moves on to disabling the notification.
                if (firmwareReady) {
                    onDone();
                    result = true;
                }
                break;
            case 4: // disable identify notification
                result = task.handleMessage(msg);
                break;
        }

        return result;
    }

    @Override
    public void onDone() {
        switch (stage) {
            case 0: // notification enabled -> write identify
                executeTask(WriteOadIdentifyTask.create(connection.getProfile(), new byte[] { WriteOadIdentifyTask.IDENTIFY_TYPE_A }), 1);
                break;
            case 1:
                // When the info has already arrived, the task finishes here without running stages
                // 3 and 4.
                if (firmwareReady) {
                    callback.onDone();
                } else {
                    executeTask(WriteOadIdentifyTask.create(connection.getProfile(), new byte[] { WriteOadIdentifyTask.IDENTIFY_TYPE_B }), 2);
                }
                break;
            case 2:
                if (firmwareReady) {
                    callback.onDone();
                } else {
                    // Only the stage changes here; no subtask starts, and handleMessage now waits
                    // for the info.
                    stage = 3;
                }
                break;
            case 3:
                executeTask(new DisableOadIdentifyNotificationTask(), 4);
                break;
            case 4:
                callback.onDone();
                break;
        }
    }

    @Override
    public void onError(int errorCode) {
        callback.onError(errorCode);
    }

    @Override
    protected String taskName() {
        return "CheckFirmwareTask";
    }

    public OadIdentifyCharacteristic.FirmwareInfo getFirmwareInfo() {
        return firmwareInfo;
    }
}
