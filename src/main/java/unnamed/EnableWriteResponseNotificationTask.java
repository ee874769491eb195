/*
 * Runs a NotifyCharacteristicTask on the write-with-response characteristic of CarControlService,
 * whose changes CharacteristicWriteTask and WriteWithResponseTask read; a failure reports
 * ENABLE_WRITE_RESPONSE_NOTIFICATION_FAILED.
 */
package unnamed;

public class EnableWriteResponseNotificationTask extends NotifyCharacteristicTask {

    public EnableWriteResponseNotificationTask() {
        super(CarControlService.SERVICE_UUID, WriteWithResponseCharacteristic.CHARACTERISTIC_UUID, false, true, ResultCodes.ENABLE_WRITE_RESPONSE_NOTIFICATION_FAILED);
    }

    @Override
    protected String taskName() {
        return "EnableWriteResponseNotificationTask";
    }

}
