/*
 * Guards WriteLockStateTask's lock write with the work mode and speed from a DeviceDataStore.
 * Unlock requests and permitted locks call super.start(), and refused locks report
 * LOCK_CONDITION_NOT_MET to the callback.
 */
package unnamed;

public class IdleOrStillLockTask extends WriteLockStateTask {

    private DeviceDataStore vehicle;
    private boolean locked;

    public IdleOrStillLockTask(boolean locked, DeviceDataStore vehicle) {
        super(locked);
        this.vehicle = vehicle;
        this.locked = locked;
    }

    @Override
    public void start() {
        if (locked) {
            // Unlike IdleOrSlowAssistLockTask, a speed below 0.5 allows locking in any work
            // mode.
            if (vehicle.getWorkMode() == SelfBalancingCar.WorkMode.IDLE
                    || vehicle.getSpeed() < 0.5f) {
                // A speed of -1 is also below 0.5, so it passes in any mode.
                super.start();
            } else {
                // A rejected lock only reports event 100218.
                callback.onError(ResultCodes.LOCK_CONDITION_NOT_MET);
            }
        } else {
            super.start();
        }
    }

    @Override
    protected String taskName() {
        return "IdleOrStillLockTask";
    }


}
