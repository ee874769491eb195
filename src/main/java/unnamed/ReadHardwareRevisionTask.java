/*
 * Reads the hardware revision characteristic of the device information service, failing with
 * READ_HARDWARE_REVISION_FAILED; getRevision casts the read result to its typed form.
 */
package unnamed;

public class ReadHardwareRevisionTask extends ReadCharacteristicTask {

    private static final String TASK_NAME = null;

    public ReadHardwareRevisionTask() {
        super(DeviceInfoService.SERVICE_UUID, HardwareRevisionCharacteristic.CHARACTERISTIC_UUID, ResultCodes.READ_HARDWARE_REVISION_FAILED);
    }

    @Override
    protected String taskName() {
        return TASK_NAME;
    }

    /**
     * Null until the read succeeds. DiscoverAndCheckCompatibilityTask reads it after stage 1.
     */
    public HardwareRevisionCharacteristic getRevision() {
        return (HardwareRevisionCharacteristic)spec;
    }
}
