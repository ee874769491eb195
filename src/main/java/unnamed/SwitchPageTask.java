/*
 * Moves the device's data streams from the current page to a new one. Stage 0 turns off the stream
 * of the page the store reports, and stage 1 turns on the stream of the target page; neither write
 * is forced. onDone drives the sequence, and any failure ends the task with SWITCH_PAGE_FAILED.
 * The task never writes the page into the store; getTargetPage exposes the target to callers.
 */
package unnamed;

public class SwitchPageTask extends SingleTask implements Task {

    private PageType currentPage;
    private DeviceDataStore deviceDataStore;
    private PageType newPage;

    public SwitchPageTask(DeviceDataStore deviceDataStore, PageType page) {
        this.deviceDataStore = deviceDataStore;
        AppLog.debug("SwitchPageTask", "newPage=" + page);
        newPage = page;
    }

    @Override
    public void start() {
        currentPage = deviceDataStore.getPage();
        // For the same page, the task jumps straight to stage 1, so onDone finishes with no
        // writes.
        if (currentPage == newPage) {
            stage = 1;
            onDone();
        } else {
            // For example, BATTERY to SPEED turns battery off at stage 0, then showPage turns
            // speed on at stage 1, then onDone finishes.
            dispatchPage(deviceDataStore.getPage());
        }
    }

    private void dispatchPage(PageType currentPage) {
        stage = 0;
        switch (currentPage) {
            case HOME:
                onDone();
                break;
            case BASIC:
                // While refreshing, basic and speed stay on, as RefreshDataTask turned them on, so
                // leaving these pages skips the disable.
                if (deviceDataStore.isRefreshing()) {
                    onDone();
                    break;
                } else {
                    executeTask(new SetBasicDataEnabledTask(deviceDataStore, false), stage);
                    break;
                }
            case BATTERY:
                executeTask(new SetBatteryDataEnabledTask(deviceDataStore, false), stage);
                break;
            case SPEED:
                if (deviceDataStore.isRefreshing()) {
                    onDone();
                    break;
                } else {
                    executeTask(new SetSpeedDataEnabledTask(deviceDataStore, false), stage);
                    break;
                }
            case UP_TIME:
                executeTask(new SetUpTimeDataEnabledTask(deviceDataStore, false), stage);
                break;
            case VOLTAGE:
                executeTask(new SetVoltageDataEnabledTask(deviceDataStore, false), stage);
                break;
            case GESTURE:
                // The literal 0 equals stage, which was set just above.
                executeTask(new SetGestureDataEnabledTask(deviceDataStore, false), 0);
                break;
        }
    }

    private void showPage(PageType page) {
        AppLog.debug("SwitchPageTask", "showPage(" + page + ")");
        // Set before the switch, so both the HOME shortcut and each write's completion end in case
        // 1.
        stage = 1;
        switch (page) {
            case HOME:
                // HOME enables nothing and finishes at once.
                onDone();
                return;
            case BASIC:
                executeTask(new SetBasicDataEnabledTask(deviceDataStore, true), stage);
                return;
            case BATTERY:
                executeTask(new SetBatteryDataEnabledTask(deviceDataStore, true), stage);
                return;
            case SPEED:
                executeTask(new SetSpeedDataEnabledTask(deviceDataStore, true), stage);
                return;
            case UP_TIME:
                executeTask(new SetUpTimeDataEnabledTask(deviceDataStore, true), stage);
                return;
            case VOLTAGE:
                executeTask(new SetVoltageDataEnabledTask(deviceDataStore, true), stage);
                return;
            case GESTURE:
                executeTask(new SetGestureDataEnabledTask(deviceDataStore, true), stage);
                return;
            default:
                return;
        }
    }

    @Override
    public void onDone() {
        AppLog.debug("SwitchPageTask", "onDone()");
        switch (stage) {
            case 0:
                showPage(newPage);
                return;
            case 1:
                callback.onDone();
                return;
            default:
                return;
        }
    }

    @Override
    public void onError(int resultCode) {
        // The sub-task's code is replaced.
        callback.onError(ResultCodes.SWITCH_PAGE_FAILED);
    }

    @Override
    protected String taskName() {
        return "SwitchPageTask";
    }

    public PageType getTargetPage() {
        return newPage;
    }
}
