package unnamed;

/**
 * Read SoftwareRevision.
 */
public class ReadSoftwareRevisionTask extends
        ReadCharacteristicTask {
    private static final String tag = null;

    /**
     * Targets the software revision characteristic of the device information service.
     */
    public ReadSoftwareRevisionTask() {
        super(DeviceInfoService.SERVICE_UUID, SoftwareRevisionCharacteristic.CHARACTERISTIC_UUID, ResultCodes.READ_SOFTWARE_REVISION_FAILED);
    }

    @Override
    protected String taskName() {
        return tag;
    }

    /**
     * Casts the inherited spec, so it throws ClassCastException if spec holds another
     * characteristic type.
     */
    public SoftwareRevisionCharacteristic getSoftwareRevision() {
        return (SoftwareRevisionCharacteristic) spec;
    }
}
