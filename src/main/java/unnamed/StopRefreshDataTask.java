/*
 * Turns the speed and basic data streams off without force, then clears the store's refreshing
 * flag. The page read at start picks the path. On SPEED, the speed write is skipped and the task
 * goes straight to basic at stage 1. On BASIC, only speed is turned off. On any other page, speed
 * and then basic are turned off.
 */
package unnamed;

public class StopRefreshDataTask extends SingleTask implements Task {

    private PageType currentPage;
    private DeviceDataStore deviceDataStore;

    public StopRefreshDataTask(DeviceDataStore deviceDataStore) {
        this.deviceDataStore = deviceDataStore;
    }

    @Override
    public void start() {
        currentPage = deviceDataStore.getPage();

        if (currentPage == PageType.SPEED) {
            executeTask(new SetBasicDataEnabledTask(deviceDataStore, false), 1);
        } else {
            executeTask(new SetSpeedDataEnabledTask(deviceDataStore, false), 0);
        }
    }

    @Override
    public void onDone() {
        switch (stage) {
            case 0:
                // On the BASIC page its own stream stays on and only speed is stopped.
                if (currentPage == PageType.BASIC) {
                    deviceDataStore.setRefreshing(false);
                    callback.onDone();
                } else {
                    executeTask(new SetBasicDataEnabledTask(deviceDataStore, false), 1);
                }
                break;
            case 1:
                deviceDataStore.setRefreshing(false);
                callback.onDone();
                break;
        }
    }

    @Override
    public void onError(int resultCode) {
        callback.onError(resultCode);
    }

    @Override
    protected String taskName() {
        return "StopRefreshDataTask";
    }
}
