package unnamed;

/**
 * State shared by the tasks. The is...DataEnabled flags hold the last enable or disable the tasks
 * recorded, and the Set...DataEnabledTask classes use them to skip redundant writes.
 */
public interface DeviceDataStore {

    PageType getPage();

    SelfBalancingCar.WorkMode getWorkMode();

    float getSpeed();

    boolean isBasicDataEnabled();

    void setBasicDataEnabled(boolean enabled);

    boolean isSpeedDataEnabled();

    void setSpeedDataEnabled(boolean enabled);

    boolean isBatteryDataEnabled();

    void setBatteryDataEnabled(boolean enabled);

    boolean isUpTimeDataEnabled();

    void setUpTimeDataEnabled(boolean enabled);

    boolean isVoltageDataEnabled();

    void setVoltageDataEnabled(boolean enabled);

    boolean isGestureDataEnabled();

    void setGestureDataEnabled(boolean enabled);

    boolean isRefreshing();

    void setRefreshing(boolean refreshing);

}
