package unnamed;

public class WriteSuperPasswordTask extends WriteTask {

    private WriteSuperPasswordTask(Characteristic specification) {
        super(specification, 100104);
    }

    @Override
    protected String taskName() {
        return "WriteSuperPasswordTask";
    }

    /**
     * Only READ and WRITE store the password. Any other type leaves the characteristic unchanged,
     * and the task still writes it.
     */
    public static WriteSuperPasswordTask createWithPasswordType(Profile profile, String password, PasswordType type) {
        SwitchCharacteristic sc = (SwitchCharacteristic) profile.findService(VendorService.SERVICE_UUID)
                .findCharacteristic(SwitchCharacteristic.CHARACTERISTIC_UUID);
        switch (type) {
            case READ:
                sc.setReadPassword(password);
                break;
            case WRITE:
                sc.setWritePassword(password);
                break;
            default:
                break;
        }

        return new WriteSuperPasswordTask(sc);
    }
}
