package unnamed;

import java.util.Map;

/**
 * What the car screens ask of the car controller: the cars found, the selected one, scanning, and
 * the listeners that hear about them.
 */
public interface TaskController {

    void setListener(TaskListener listener);

    void removeListener(TaskListener listener);

    /**
     * The available cars keyed by address.
     */
    Map<String, SelfBalancingCar> getTasks();

    SelfBalancingCar getCurrentTask();

    /**
     * Selects the car with this address: connects it, or asks to disconnect it when it is the
     * connected one.
     */
    void setPath(String address);

    boolean isRunning();

    /**
     * Tells whether the device screen is shown.
     */
    void setEnabled(boolean enabled);

    void startScan();

    void stopScan();

    interface TaskListener {
        void onTaskStart(SelfBalancingCar car);

        void onTaskResult(boolean scanning);

        void onTaskUpdate(SelfBalancingCar car, int type, Object value);
    }
}
