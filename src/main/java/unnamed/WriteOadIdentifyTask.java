package unnamed;

public class WriteOadIdentifyTask extends CharacteristicTask {

    /**
     * CheckFirmwareTask writes single-byte arrays holding these values, A first and then B if no
     * image info has arrived.
     */
    public static final byte IDENTIFY_TYPE_A = 0;
    public static final byte IDENTIFY_TYPE_B = 1;

    public WriteOadIdentifyTask(Characteristic specification) {
        super(specification, 100007);
    }

    @Override
    protected String taskName() {
        return "WriteOadIdentifyTask";
    }

    public static Task create(Profile profile, byte[] typeAndIndex) {
        IdentifyCharacteristic sc = (IdentifyCharacteristic) profile.findService(OadService.SERVICE_UUID)
                .findCharacteristic(IdentifyCharacteristic.CHARACTERISTIC_UUID);
        sc.setData(typeAndIndex);

        return new WriteOadIdentifyTask(sc);
    }

    /**
     * Null until a write completes successfully.
     */
    public IdentifyCharacteristic getIdentify() {
        return (IdentifyCharacteristic) result;
    }
}
