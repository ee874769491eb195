/*
 * Writes the car's name through the data service's name characteristic, with the text set by
 * create and WRITE_NAME_FAILED on failure; getRequest returns the written value after done.
 */
package unnamed;

public class WriteNameTask extends CharacteristicTask {

    public WriteNameTask(CharacteristicSpec specification) {
        super(specification, ResultCodes.WRITE_NAME_FAILED);
    }

    @Override
    protected String taskName() {
        return "WriteNameTask";
    }

    public static Task create(BleProfile profile, String name) {
        NameCharacteristic sc = (NameCharacteristic) profile.findService(DataService.SERVICE_UUID)
                .createCharacteristic(NameCharacteristic.CHARACTERISTIC_UUID);
        sc.setText(name);

        return new WriteNameTask(sc);
    }

    public NameCharacteristic getRequest() {
        return (NameCharacteristic) result;
    }
}
