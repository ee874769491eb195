/*
 * Reads the firmware revision characteristic of the device information service, failing with
 * READ_FIRMWARE_REVISION_FAILED; getRevision casts the read result to its typed form.
 */
package unnamed;

public class ReadFirmwareRevisionTask extends ReadCharacteristicTask {

    private static final String TASK_NAME = null;

    public ReadFirmwareRevisionTask() {
        super(DeviceInfoService.SERVICE_UUID, FirmwareRevisionCharacteristic.CHARACTERISTIC_UUID, ResultCodes.READ_FIRMWARE_REVISION_FAILED);
    }

    @Override
    protected String taskName() {
        return TASK_NAME;
    }

    /**
     * Null until the read succeeds. DiscoverAndCheckCompatibilityTask reads it after stage 2.
     */
    public FirmwareRevisionCharacteristic getRevision() {
        return (FirmwareRevisionCharacteristic)spec;
    }
}
