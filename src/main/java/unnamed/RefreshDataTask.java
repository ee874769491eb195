/*
 * Forces the basic data stream on, waits one second, then forces the speed stream on and marks the
 * store as refreshing. Stage 0 is the basic write and stage 1 is the speed write. onDone moves
 * from the first to the second through a one-shot Timer, and cancel stops that timer if the second
 * write has not started yet. Errors end the task, and the code is passed up unchanged.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public class RefreshDataTask extends SingleTask implements Task {

    private Timer timer;
    private DeviceDataStore store;

    public RefreshDataTask(DeviceDataStore store) {
        this.store = store;
    }

    @Override
    public void start() {
        setDataEnabled(PageType.BASIC, 0);
    }

    /**
     * index is handed to executeTask as the stage that onDone later sees; HOME sets that stage
     * itself and finishes at once, as if a write had ended.
     */
    private void setDataEnabled(PageType page, int index) {
        AppLog.debug("RefreshDataTask", "setDataEnabled(" + page + ", " + index + ")");
        switch (page) {
            case HOME:
                stage = index;
                onDone();
                return;
            case BASIC:
                // Every branch passes force as true, so the write goes out even when the store
                // already records the stream as enabled.
                executeTask(new SetBasicDataEnabledTask(store, true, true), index);
                return;
            case BATTERY:
                executeTask(new SetBatteryDataEnabledTask(store, true, true), index);
                return;
            case SPEED:
                executeTask(new SetSpeedDataEnabledTask(store, true, true), index);
                return;
            case UP_TIME:
                executeTask(new SetUpTimeDataEnabledTask(store, true, true), index);
                return;
            case VOLTAGE:
                executeTask(new SetVoltageDataEnabledTask(store, true, true), index);
                return;
            case GESTURE:
                executeTask(new SetGestureDataEnabledTask(store, true, true), index);
                return;
            default:
                return;
        }
    }

    @Override
    public void onDone() {
        switch (stage) {
            case 0:
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer ends with its one task. Index 1 makes the speed write's
                        // completion reach case 1 and finish.
                        timer.cancel();
                        setDataEnabled(PageType.SPEED, 1);
                    }
                }, 1000L);
                return;
            case 1:
                // Set only after both writes have reported done.
                store.setRefreshing(true);
                callback.onDone();
                return;
            default:
                return;
        }
    }

    @Override
    public void cancel() {
        // The speed write still waiting on the timer goes with the task.
        if (timer != null) {
            timer.cancel();
        }
        super.cancel();
    }

    @Override
    public void onError(int resultCode) {
        callback.onError(resultCode);
    }

    @Override
    protected String taskName() {
        return "RefreshDataTask";
    }
}
