package unnamed;

import android.os.Message;

public interface TaskQueue {

    interface TaskListener {

        enum TaskResult {
            DONE,
            ERROR
        }

        void onResult(int requestCode, Object result, boolean determined);

        void onFinished(TaskResult result);
    }

    void setListener(TaskListener listener);

    /**
     * Returns true only when the running task consumed the message.
     */
    boolean handleMessage(Message msg);

    void addTask(Task task);

    void cancelDynamicTasks();

    void start();

    void stop();
}
