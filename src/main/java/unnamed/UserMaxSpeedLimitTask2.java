package unnamed;

public class UserMaxSpeedLimitTask2 extends ResponseTask {

    private DeviceDataStore vehicle;

    public UserMaxSpeedLimitTask2(float cmdSpeed, DeviceDataStore vehicle) {
        super(cmdSpeed);
        this.vehicle = vehicle;
    }

    @Override
    public void start() {
        // This is the same gate as locking in LockStateTask2. Otherwise event 100219 is reported
        // and super.start() is skipped.
        if (vehicle.getWorkMode() == SelfBalancingCar.WorkMode.IDLE
                || (vehicle.getWorkMode() == SelfBalancingCar.WorkMode.POWER_ASSISTED && vehicle.getSpeed() < 10.0F)) {

            super.start();
        } else {
            callback.onError(100219);
        }
    }

    @Override
    protected String taskName() {
        return "SetUserMaxSpeedOfLimitModeTask2";
    }
}
