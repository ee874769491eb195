package unnamed;

/**
 * Receives completion and event notices, each with the task typed as SelfBalancingCar.
 */
public interface TaskListener {
    /**
     * @param task the task that is done
     */
    public void onTaskDone(SelfBalancingCar task);

    /**
     * @param task        the task the event belongs to
     * @param action      corresponding action
     * @param description addition description
     */
    public void onTaskEvent(SelfBalancingCar task, int action, Object description);
}
