package unnamed;

/**
 * Writes the text held by the profile's string characteristic.
 */
public class WriteNameTask extends CharacteristicTask {

    public WriteNameTask(Characteristic specification) {
        super(specification, 100105);
    }

    @Override
    protected String taskName() {
        return "WriteNameTask";
    }

    /**
     * The name is stored on the profile's characteristic object, and the task writes whatever that
     * object holds when it starts.
     */
    public static Task create(Profile profile, String name) {
        StringWriteCharacteristic sc = (StringWriteCharacteristic) profile.findService(VendorService.SERVICE_UUID)
                .findCharacteristic(StringWriteCharacteristic.CHARACTERISTIC_UUID);
        sc.setText(name);

        return new WriteNameTask(sc);
    }

    public StringWriteCharacteristic getRequest() {
        return (StringWriteCharacteristic) result;
    }
}
