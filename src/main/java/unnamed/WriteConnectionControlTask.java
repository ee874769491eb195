package unnamed;

public class WriteConnectionControlTask extends CharacteristicTask {

    public WriteConnectionControlTask(Characteristic specification) {
        super(specification, 100008);
    }

    @Override
    protected String taskName() {
        return "WriteConnectionControlRequestTask";
    }

    /**
     * The shorts are stored on the profile's characteristic as given, and the task writes them
     * when it starts.
     */
    public static Task create(Profile profile, short minInterval, short maxInterval, short slaveLatency) {
        ConnectionParamCharacteristic sc = (ConnectionParamCharacteristic) profile.findService(ConnectionParamService.SERVICE_UUID)
                .findCharacteristic(ConnectionParamCharacteristic.CHARACTERISTIC_UUID);
        sc.setParameters(minInterval, maxInterval, slaveLatency);

        return new WriteConnectionControlTask(sc);
    }
}
