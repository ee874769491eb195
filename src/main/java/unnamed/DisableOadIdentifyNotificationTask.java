/*
 * Turns off notification of the firmware-update identify characteristic by passing indicate false
 * and enable false, failing with DISABLE_OAD_IDENTIFY_NOTIFICATION_FAILED.
 */
package unnamed;

public class DisableOadIdentifyNotificationTask extends NotifyCharacteristicTask {

    public DisableOadIdentifyNotificationTask() {
        super(OadService.SERVICE_UUID, OadIdentifyCharacteristic.CHARACTERISTIC_UUID, false, false, ResultCodes.DISABLE_OAD_IDENTIFY_NOTIFICATION_FAILED);
    }

    @Override
    protected String taskName() {
        return "DisableOadIdentifyNotificationTask";
    }
}
