/*
 * Re-sends the enable command for the data stream of the page the store reports, with force on, so
 * the write goes out whatever the store records. HOME starts no write and ends at once. Both
 * success and failure end through callback.onDone, so a caller never sees an error from this task.
 */
package unnamed;

public class RefreshPageTask extends SingleTask implements Task {

    private DeviceDataStore deviceDataStore;

    public RefreshPageTask(DeviceDataStore deviceDataStore) {
        this.deviceDataStore = deviceDataStore;
    }

    @Override
    public void start() {
        // A null page throws NullPointerException in the enum switch of showPage.
        showPage(deviceDataStore.getPage());
    }

    private void showPage(PageType page) {
        AppLog.debug("RefreshPageTask", "showPage(" + page + ")");
        switch (page) {
            case HOME:
                onDone();
                return;
            case BASIC:
                executeTask(new SetBasicDataEnabledTask(deviceDataStore, true, true), 0);
                return;
            case BATTERY:
                executeTask(new SetBatteryDataEnabledTask(deviceDataStore, true, true), 0);
                return;
            case SPEED:
                executeTask(new SetSpeedDataEnabledTask(deviceDataStore, true, true), 0);
                return;
            case UP_TIME:
                executeTask(new SetUpTimeDataEnabledTask(deviceDataStore, true, true), 0);
                return;
            case VOLTAGE:
                executeTask(new SetVoltageDataEnabledTask(deviceDataStore, true, true), 0);
                return;
            case GESTURE:
                executeTask(new SetGestureDataEnabledTask(deviceDataStore, true, true), 0);
                return;
            default:
                return;
        }
    }

    @Override
    public void onDone() {
        AppLog.debug("RefreshPageTask", "onDone()");
        callback.onDone();
    }

    @Override
    public void onError(int resultCode) {
        // The error code is dropped, and the refresh counts as done.
        callback.onDone();
    }

    @Override
    protected String taskName() {
        return "RefreshPageTask";
    }
}
