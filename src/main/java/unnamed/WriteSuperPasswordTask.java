/*
 * Writes a password into the data service's password characteristic, as either the read or the
 * write password depending on PasswordType. The constructor is private, so createWithPasswordType
 * is the only way to build the task, which fails with WRITE_PASSWORD_FAILED.
 */
package unnamed;

public class WriteSuperPasswordTask extends CharacteristicTask {

    private WriteSuperPasswordTask(CharacteristicSpec specification) {
        super(specification, ResultCodes.WRITE_PASSWORD_FAILED);
    }

    @Override
    protected String taskName() {
        return "WriteSuperPasswordTask";
    }

    public static WriteSuperPasswordTask createWithPasswordType(BleProfile profile, String password, PasswordType type) {
        PasswordCharacteristic sc = (PasswordCharacteristic) profile.findService(DataService.SERVICE_UUID)
                .createCharacteristic(PasswordCharacteristic.CHARACTERISTIC_UUID);
        switch (type) {
            case READ:
                sc.setReadPassword(password);
                break;
            case WRITE:
                sc.setWritePassword(password);
                break;
            // Any other type leaves the password unset, and the characteristic is written as
            // created.
            default:
                break;
        }

        return new WriteSuperPasswordTask(sc);
    }
}
