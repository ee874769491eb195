package unnamed;

import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Runs the predefined tasks first, each naming its successor, then queued tasks one at a time.
 * started stays false until the predefined run ends.
 */
public abstract class TaskChain implements TaskQueue, Task.TaskCallback {

    protected TaskListener callback;
    protected boolean started;
    protected Task current;
    protected BleConnection connection;
    /**
     * Maps a task class to the class that runs after it. Only the first inserted key starts the
     * chain.
     */
    protected LinkedHashMap<Class, Class> predefinedTasks = new LinkedHashMap<Class, Class>();
    private ArrayList<Task> queue = new ArrayList<Task>();

    public TaskChain(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public void setListener(TaskListener listener) {
        this.callback = listener;
    }

    @Override
    public void start() {
        AppLog.debug(tag(), "start()");
        // With no predefined tasks the chain goes straight to the queue.
        if (predefinedTasks.isEmpty()) {
            started = true;
            executeQueuedTask();
        } else {
            started = false;
            executePredefinedTaskOf(predefinedTasks.keySet().iterator().next());
        }
    }

    private void executePredefinedTaskOf(Class klass) {
        AppLog.debug(tag(), "executePredefinedTask(" + klass + ")");
        Class next = predefinedTasks.get(klass);
        try {
            // Needs a public no-argument constructor. On failure the error is only logged and the
            // chain does not advance.
            Task task = (Task) klass.newInstance();
            executePredefinedTaskWith(task, next);
        } catch (Exception e) {
            AppLog.error(tag(), "", e);
        }
    }

    protected void executePredefinedTaskWith(Task task, Class next) {
        AppLog.debug(tag(), "executePredefinedTask(" + task + ", " + next + ")");
        task.init(connection, this, next);
        current = task;
        current.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        return current == null ? false : current.handleMessage(msg);
    }

    @Override
    public void stop() {
        AppLog.debug(tag(), "stop()");
        if (current != null) {
            current.cancel();
            current = null;
        }
        queue.clear();
    }

    protected void executePredefinedTaskFor(Task task) {
        AppLog.debug(tag(), "executePredefinedTask(" + task + ")");
        executePredefinedTaskWith(task, predefinedTasks.get(task.getClass()));
    }

    protected void executeQueuedTask() {
        AppLog.debug(tag(), "executeNormalTaskIfNeed()");
        // Queued tasks wait until the predefined run has ended and no task is running.
        if (started) {
            AppLog.debug(tag(), "mPredefinedTasksOver=" + started);
            if (current != null) {
                AppLog.debug(tag(), "there is one running task.");
            } else if (queue.size() == 0) {
                AppLog.debug(tag(), "there is no tasks in the queue.");
            } else {
                // First in, first out.
                current = queue.remove(0);
                current.init(connection, this, null);
                AppLog.debug(tag(), "execute " + current);
                current.start();
            }
        }
    }

    @Override
    public void addTask(Task task) {
        AppLog.debug(tag(), "addTask(" + task + ")");
        queue.add(task);
        executeQueuedTask();
    }

    @Override
    public void cancelDynamicTasks() {
        Iterator<Task> iterator = queue.iterator();
        while (iterator.hasNext()) {
            // Only FirmwareUpdateTask counts as dynamic here; other queued tasks stay.
            if (iterator.next() instanceof FirmwareUpdateTask) {
                iterator.remove();
            }
        }
        if (current != null && current instanceof FirmwareUpdateTask) {
            current.cancel();
            current = null;
            // The update is dropped, so the next queued task may start.
            executeQueuedTask();
        }
    }

    @Override
    public void onDone() {
        AppLog.debug(tag(), "onDone()");
        if (started) {
            current = null;
            executeQueuedTask();
        } else {
            // The successor comes from the finished task's next(), which uses the class it was
            // initialised with.
            Task next = current.next();
            if (next != null) {
                executePredefinedTaskFor(next);
            } else {
                current = null;
                started = true;
                // onFinished fires once, when the predefined run ends. Queued tasks report no
                // onFinished here.
                callback.onFinished(TaskListener.TaskResult.DONE);
                executeQueuedTask();
            }
        }
    }

    protected abstract String tag();
}
