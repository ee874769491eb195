/*
 * Writes the connection-control characteristic with the minimum and maximum interval and the slave
 * latency set by create, failing with WRITE_CONNECTION_CONTROL_FAILED.
 */
package unnamed;

public class WriteConnectionControlTask extends CharacteristicTask {

    public WriteConnectionControlTask(CharacteristicSpec specification) {
        super(specification, ResultCodes.WRITE_CONNECTION_CONTROL_FAILED);
    }

    @Override
    protected String taskName() {
        return "WriteConnectionControlRequestTask";
    }

    public static Task create(BleProfile profile, short minInterval, short maxInterval, short slaveLatency) {
        // create fills the characteristic from the profile's service first, so the values are
        // already in the spec when the task writes it.
        ConnectionControlCharacteristic sc = (ConnectionControlCharacteristic) profile.findService(ConnectionControlService.SERVICE_UUID)
                .createCharacteristic(ConnectionControlCharacteristic.CHARACTERISTIC_UUID);
        sc.setConnectionParams(minInterval, maxInterval, slaveLatency);

        return new WriteConnectionControlTask(sc);
    }
}
