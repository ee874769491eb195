package unnamed;

public class WriteOadBlockTask extends CharacteristicTask {

    public WriteOadBlockTask(Characteristic specification) {
        super(specification, 100013);
    }

    @Override
    protected String taskName() {
        return "WriteOadBlockTask";
    }

    /**
     * content is set on the profile's block characteristic and is written when the task starts.
     */
    public static Task create(Profile profile, byte[] content) {
        BlockIndexCharacteristic sc = (BlockIndexCharacteristic) profile.findService(OadService.SERVICE_UUID)
                .findCharacteristic(BlockIndexCharacteristic.CHARACTERISTIC_UUID);
        sc.setData(content);

        return new WriteOadBlockTask(sc);
    }

    /**
     * Null until the write succeeds. After that it is the profile's parse of the write result.
     */
    public BlockIndexCharacteristic getBlock() {
        return (BlockIndexCharacteristic) result;
    }
}
