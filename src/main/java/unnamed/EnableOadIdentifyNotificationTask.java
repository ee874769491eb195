/*
 * Turns on notification, not indication, of the firmware-update identify characteristic;
 * CheckFirmwareTask runs it first so the identify replies can reach it.
 */
package unnamed;

public class EnableOadIdentifyNotificationTask extends NotifyCharacteristicTask {

    public EnableOadIdentifyNotificationTask() {
        super(OadService.SERVICE_UUID, OadIdentifyCharacteristic.CHARACTERISTIC_UUID, false, true, ResultCodes.ENABLE_OAD_IDENTIFY_NOTIFICATION_FAILED);
    }

    @Override
    protected String taskName() {
        return "EnableOadIdentifyNotificationTask";
    }
}
