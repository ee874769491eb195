/*
 * Puts a vehicle-state check in front of WriteLockStateTask's lock write, reading the work mode
 * and speed from the DeviceDataStore it is given. Only a permitted request reaches super.start().
 * A refused request reports LOCK_CONDITION_NOT_MET to the task callback.
 */
package unnamed;

/**
 * Locking is only allowed while the vehicle is idle, or power assisted below 10.
 */
public class IdleOrSlowAssistLockTask extends WriteLockStateTask {

    private DeviceDataStore vehicle;
    private boolean locked;

    public IdleOrSlowAssistLockTask(boolean locked, DeviceDataStore vehicle) {
        super(locked);
        this.vehicle = vehicle;
        this.locked = locked;
    }

    @Override
    public void start() {
        // Unlocking always goes through; only a lock request is checked against the vehicle state.
        if (locked) {
            // A null work mode matches neither condition and is refused. A speed of -1 counts as
            // below 10.
            if (vehicle.getWorkMode() == SelfBalancingCar.WorkMode.IDLE
                    || (vehicle.getWorkMode() == SelfBalancingCar.WorkMode.POWER_ASSISTED && vehicle.getSpeed() < 10.0F)) {
                super.start();
            } else {
                // A rejected lock never reaches super.start(). A speed of exactly 10 is
                // rejected.
                callback.onError(ResultCodes.LOCK_CONDITION_NOT_MET);
            }
        } else {
            super.start();
        }
    }

    @Override
    protected String taskName() {
        return "IdleOrSlowAssistLockTask";
    }


}
