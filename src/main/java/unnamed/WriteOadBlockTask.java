/*
 * Writes one block of firmware bytes to the firmware-update block characteristic, built by create
 * from the content array. getBlock returns the characteristic rebuilt from the write result, or
 * null before a successful write.
 */
package unnamed;

public class WriteOadBlockTask extends CharacteristicTask {

    public WriteOadBlockTask(CharacteristicSpec specification) {
        super(specification, ResultCodes.WRITE_OAD_BLOCK_FAILED);
    }

    @Override
    protected String taskName() {
        return "WriteOadBlockTask";
    }

    public static Task create(BleProfile profile, byte[] content) {
        OadBlockCharacteristic sc = (OadBlockCharacteristic) profile.findService(OadService.SERVICE_UUID)
                .createCharacteristic(OadBlockCharacteristic.CHARACTERISTIC_UUID);
        sc.setValue(content);

        return new WriteOadBlockTask(sc);
    }

    public OadBlockCharacteristic getBlock() {
        return (OadBlockCharacteristic) result;
    }
}
