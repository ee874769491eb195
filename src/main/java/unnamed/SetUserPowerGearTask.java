/*
 * Sends the power-gear value through CharacteristicWriteTask, but only under the work mode and
 * speed the store reports.
 */
package unnamed;

public class SetUserPowerGearTask extends CharacteristicWriteTask {

    private DeviceDataStore deviceDataStore;
    private float value;

    public SetUserPowerGearTask(float value, DeviceDataStore deviceDataStore) {
        super(new HundredthsCommandA9(value), ResultCodes.SET_USER_POWER_GEAR_FAILED);
        this.value = value;
        this.deviceDataStore = deviceDataStore;
    }

    @Override
    public void start() {
        // Allowed only when the mode is IDLE, or POWER_ASSISTED with a speed under 10; for
        // example, POWER_ASSISTED at 10.0, or any other mode, fails with
        // SPEED_SETTING_CONDITION_NOT_MET and nothing is written.
        if (deviceDataStore.getWorkMode() != SelfBalancingCar.WorkMode.IDLE && (deviceDataStore.getWorkMode() != SelfBalancingCar.WorkMode.POWER_ASSISTED || deviceDataStore.getSpeed() >= 10.0f)) {
            callback.onError(ResultCodes.SPEED_SETTING_CONDITION_NOT_MET);
        } else {
            super.start();
        }
    }

    @Override
    protected String taskName() {
        return "SetUserPowerGearTask";
    }

    public float getPower() {
        return value;
    }
}
