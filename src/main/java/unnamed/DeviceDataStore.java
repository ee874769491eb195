package unnamed;

/**
 * State shared by the tasks. The isXEnabled flags reflect the last enable or disable the tasks
 * recorded, and the Set...DataEnabledTask classes use them to skip redundant writes.
 */
public interface DeviceDataStore {

    PageType getPage();

    SelfBalancingCar.WorkMode getState();

    float getPowerLevel();

    boolean isBasicEnabled();

    void setBasicDataEnabled(boolean enabled);

    boolean isSpeedEnabled();

    void setSpeedDataEnabled(boolean enabled);

    boolean isBatteryEnabled();

    void setBatteryDataEnabled(boolean enabled);

    boolean isUpTimeEnabled();

    void setUpTimeDataEnabled(boolean enabled);

    boolean isVoltageEnabled();

    void setVoltageDataEnabled(boolean enabled);

    boolean isGestureEnabled();

    void setGestureDataEnabled(boolean enabled);

    boolean isRefreshing();

    void setRefreshing(boolean refreshing);

}
