/*
 * Defines a connection's task runner: start begins it, handleMessage feeds it messages, addTask
 * queues work, and the listener gets each value and then DONE or ERROR.
 */
package unnamed;

import android.os.Message;

public interface TaskQueue {

    interface TaskListener {

        enum TaskResult {
            DONE,
            ERROR
        }

        void onResult(int event, Object value, boolean isNotify);

        void onFinished(TaskResult result);
    }

    void setListener(TaskListener listener);

    boolean handleMessage(Message msg);

    void addTask(Task task);

    void cancelFirmwareUpdate();

    void start();

    void stop();
}
