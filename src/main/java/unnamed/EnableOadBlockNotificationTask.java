/*
 * Turns on notification, not indication, of the firmware-update block characteristic, failing with
 * ENABLE_OAD_BLOCK_NOTIFICATION_FAILED.
 */
package unnamed;

public class EnableOadBlockNotificationTask extends NotifyCharacteristicTask {

    public EnableOadBlockNotificationTask() {
        super(OadService.SERVICE_UUID, OadBlockCharacteristic.CHARACTERISTIC_UUID, false, true, ResultCodes.ENABLE_OAD_BLOCK_NOTIFICATION_FAILED);
    }

    @Override
    protected String taskName() {
        return "EnableOadIdentifyNotificationTask";
    }
}
