/*
 * Writes the firmware-update identify characteristic with the bytes given to create.
 * CheckFirmwareTask sends a single byte, IDENTIFY_TYPE_A or IDENTIFY_TYPE_B, and waits for the
 * notification that carries the image info. getIdentify returns the rebuilt written value.
 */
package unnamed;

public class WriteOadIdentifyTask extends CharacteristicTask {

    /**
     * CheckFirmwareTask writes A first, then B if no info has come back.
     */
    public static final byte IDENTIFY_TYPE_A = 0;
    public static final byte IDENTIFY_TYPE_B = 1;

    public WriteOadIdentifyTask(CharacteristicSpec specification) {
        super(specification, ResultCodes.WRITE_OAD_IDENTIFY_FAILED);
    }

    @Override
    protected String taskName() {
        return "WriteOadIdentifyTask";
    }

    public static Task create(BleProfile profile, byte[] typeAndIndex) {
        OadIdentifyCharacteristic sc = (OadIdentifyCharacteristic) profile.findService(OadService.SERVICE_UUID)
                .createCharacteristic(OadIdentifyCharacteristic.CHARACTERISTIC_UUID);
        sc.setValue(typeAndIndex);

        return new WriteOadIdentifyTask(sc);
    }

    public OadIdentifyCharacteristic getIdentify() {
        return (OadIdentifyCharacteristic) result;
    }
}
