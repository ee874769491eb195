/*
 * Runs the subclass's onBasicMode step, first passing through the basic data stream when another
 * page is shown. Off the BASIC page, the task enables basic data, then waits for a ModeCommand16
 * notification or one second. It then disables basic again and calls onBasicMode. On the BASIC
 * page, it calls onBasicMode at once. Stages 0 to 2 step through that sequence in onDone, and
 * every sub-task error becomes this task's resultCode.
 */
package unnamed;

import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public abstract class SwitchDelayTask extends SingleTask {

    /**
     * Stage 3 is the only stage that reports done, so work begun in onBasicMode must end at this
     * stage for the task to finish.
     */
    protected static final int FINAL_STEP = 3;
    protected DeviceDataStore store;
    private int resultCode;

    /**
     * Finishes on whichever comes first, a ModeCommand16 notification or a one-second timeout, and
     * never fails.
     */
    class WorkModeUpdateWait extends BleTaskBase {

        private Timer timer;
        private TimerTask timeout;

        private WorkModeUpdateWait() {
        }

        @Override
        public void start() {
            timer = new Timer();
            timer.schedule(timeout = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread, not the thread that delivers messages. The timer
                    // ends with it.
                    timer.cancel();
                    callback.onDone();
                }
            }, 1000L);
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case BleCarConnection.MSG_GATT_CHARACTERISTIC_CHANGED:
                    CharacteristicData data = (CharacteristicData) ((MessageAttachment) msg.obj)
                            .get("attachment.gatt.characteristic.data");
                    CharacteristicSpec characteristicSpec = connection.getProfile().createCharacteristic(data);
                    if (characteristicSpec instanceof NotificationCharacteristic) {
                        Command command = ((NotificationCharacteristic) characteristicSpec).getCommand();
                        if (command != null && (command instanceof ModeCommand16)) {
                            timer.cancel();
                            // False when the timeout has already run, so only one of them
                            // finishes the wait.
                            if (timeout.cancel()) {
                                callback.onDone();
                            }
                            break;
                        }
                    }
            }
            // Returns false even after a match, so the message is never marked as handled here.
            return false;
        }

        @Override
        public void cancel() {
            timer.cancel();
        }

        @Override
        protected String taskName() {
            return "WaitForWorkModeUpdateTask";
        }
    }

    public SwitchDelayTask(DeviceDataStore deviceDataStore, int resultCode) {
        this.store = deviceDataStore;
        this.resultCode = resultCode;
    }

    @Override
    public void start() {
        if (this.store.getPage() != PageType.BASIC) {
            // Not forced, so if the store already records basic as on, the write is skipped but
            // the wait still follows.
            executeTask(new SetBasicDataEnabledTask(this.store, true), 0);
        } else {
            onBasicMode();
        }
    }

    protected abstract void onBasicMode();

    @Override
    public void onDone() {
        switch (this.stage) {
            case 0:
                executeTask(new WorkModeUpdateWait(), 1);
                return;
            case 1:
                // Basic data goes back off before onBasicMode runs.
                executeTask(new SetBasicDataEnabledTask(this.store, false), 2);
                return;
            case 2:
                onBasicMode();
                return;
            case 3:
                this.callback.onDone();
                return;
            default:
                return;
        }
    }

    @Override
    public void onError(int code) {
        this.callback.onError(this.resultCode);
    }
}
