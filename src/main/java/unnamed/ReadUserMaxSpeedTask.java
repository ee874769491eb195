/*
 * Reads the user max-speed characteristic of CarControlService; getUserMaxSpeed casts the held
 * spec and throws ClassCastException if that spec is another type.
 */
package unnamed;

public class ReadUserMaxSpeedTask extends ReadCharacteristicTask {

    public ReadUserMaxSpeedTask() {
        super(CarControlService.SERVICE_UUID, UserMaxSpeedCharacteristic.CHARACTERISTIC_UUID,
                ResultCodes.READ_USER_MAX_SPEED_FAILED);
    }

    @Override
    protected String taskName() {
        return "ReadUserMaxSpeedTask";
    }

    public UserMaxSpeedCharacteristic getUserMaxSpeed() {
        return (UserMaxSpeedCharacteristic) spec;
    }
}
