/*
 * Base for tasks built from subtasks run one at a time. executeTask makes this task the subtask's
 * callback, records the stage and starts the subtask. Subclasses choose the next stage in onDone.
 */
package unnamed;

import android.os.Message;

public abstract class SingleTask extends BleTaskBase implements Task.TaskCallback {

    /**
     * -1 means no subtask has started, or the task was cancelled.
     */
    protected int stage = -1;
    protected Task task;

    protected void executeTask(Task task, int stage) {
        AppLog.debug(taskName(), "executeTask(" + task + ", " + stage + ")");
        // The null next class means the subtask's next() builds nothing; the order comes from this
        // task's stage.
        task.init(connection, this, null);
        this.task = task;
        this.stage = stage;
        this.task.start();
    }

    @Override
    public boolean handleMessage(Message message) {
        return task.handleMessage(message);
    }

    @Override
    public void cancel() {
        AppLog.debug(taskName(), "cancel()");
        if (task != null) {
            task.cancel();
            task = null;
        }
        stage = -1;
    }
}
