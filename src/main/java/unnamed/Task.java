package unnamed;

import android.os.Message;

/**
 * The interface of task which can be executed in BLE operations.
 */
public interface Task {
    /**
     * Must run before start so the task has its connection and the callback to report to.
     */
    void init(BleConnection connection, TaskCallback callback, Class nextTaskClass);

    /**
     * Returns true when this task consumed the message.
     */
    boolean handleMessage(Message msg);

    void start();

    void cancel();

    Task next();

    public interface TaskCallback {
        void onError(int errorCode);

        void onDone();
    }
}
