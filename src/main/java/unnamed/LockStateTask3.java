package unnamed;

public class LockStateTask3 extends WriteLockStateTask {

    private DeviceDataStore vehicle;
    private boolean locked3;

    public LockStateTask3(boolean locked, DeviceDataStore vehicle) {
        super(locked);
        this.vehicle = vehicle;
        this.locked3 = locked;
    }

    @Override
    public void start() {
        if (locked3) {
            // Unlike LockStateTask2, a power level below 0.5 allows locking in any work mode.
            if (vehicle.getWorkMode() == SelfBalancingCar.WorkMode.IDLE
                    || vehicle.getSpeed() < 0.5f) {
                super.start();
            } else {
                // A rejected lock only reports event 100218.
                callback.onError(100218);
            }
        } else {
            super.start();
        }
    }

    @Override
    protected String taskName() {
        return "SetLockStateTask3";
    }


}
