/*
 * Declares what the car screens need from the controller: the cars found and the selected car,
 * selection by address, starting and stopping scans, and CarListener objects that hear about
 * selection, scan state and updates for each car.
 */
package unnamed;

import java.util.Map;

/**
 * What the car screens ask of the car controller: the cars found, the selected one, scanning, and
 * the listeners that hear about them.
 */
public interface CarController {

    void setListener(CarListener listener);

    void removeListener(CarListener listener);

    /**
     * The available cars keyed by address.
     */
    Map<String, SelfBalancingCar> getCars();

    SelfBalancingCar getSelectedCar();

    /**
     * Selects the car with this address: connects it, or asks to disconnect it when it is the
     * connected one.
     */
    void selectCar(String address);

    boolean isScanning();

    /**
     * Tells whether the device screen is shown.
     */
    void setInterfaceShown(boolean shown);

    void startScan();

    void stopScan();

    interface CarListener {
        void onCarSelected(SelfBalancingCar car);

        void onScanStateChanged(boolean scanning);

        /**
         * value is passed as a plain Object, so a receiver can read it only by way of type.
         */
        void onCarUpdate(SelfBalancingCar car, int type, Object value);
    }
}
