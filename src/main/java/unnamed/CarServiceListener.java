package unnamed;

/**
 * Hears from the car service about the cars it finds and the events each car reports.
 */
public interface CarServiceListener {
    /**
     * @param car the car the service has just added
     */
    public void onCarAdded(SelfBalancingCar car);

    /**
     * @param car         the car the event belongs to
     * @param action      corresponding action
     * @param description addition description
     */
    public void onCarEvent(SelfBalancingCar car, int action, Object description);
}
