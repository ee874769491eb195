package unnamed;

/**
 * Writes the lock state as ToggleCommandB0; failures report 100205.
 */
class WriteLockStateTask extends CharacteristicWriteTask {

    private boolean locked;

    public WriteLockStateTask(boolean locked) {
        super(new ToggleCommandB0(locked), ResultCodes.SET_LOCK_STATE_FAILED);
        this.locked = locked;
    }

    @Override
    protected String taskName() {
        return "WriteLockStateTask";
    }

    public boolean isLocked() {
        return locked;
    }
}
