/*
 * Runs a NotifyCharacteristicTask on the NotificationCharacteristic of CarControlService and fails
 * with ENABLE_NOTIFICATION_FAILED.
 */
package unnamed;

public class EnableGenericNotificationTask extends NotifyCharacteristicTask {

    public EnableGenericNotificationTask() {
        super(CarControlService.SERVICE_UUID, NotificationCharacteristic.CHARACTERISTIC_UUID, false, true, ResultCodes.ENABLE_NOTIFICATION_FAILED);
    }

    @Override
    protected String taskName() {
        return "EnableGenericNotificationTask";
    }
}
