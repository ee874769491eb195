/*
 * Drives a connection's tasks and reports values and the outcome to a TaskListener. transitions
 * maps each predefined task class to the class that follows it. start runs the first key, and each
 * onDone asks the finished task for next() until none is left, then reports DONE and turns to the
 * queue. Tasks given to addTask wait in queue and run one at a time whenever no task is current.
 * handleMessage passes each message only to currentTask.
 */
package unnamed;

import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Runs the predefined tasks first, each naming its successor, then queued tasks one at a time.
 * predefinedTasksOver stays false until the predefined run ends.
 */
public abstract class TaskChain implements TaskQueue, Task.TaskCallback {

    protected TaskListener listener;
    protected boolean predefinedTasksOver;
    protected Task currentTask;
    protected BleConnection conn;
    /**
     * LinkedHashMap keeps insertion order, so the first key put in is the task that start runs
     * first.
     */
    protected LinkedHashMap<Class, Class> transitions = new LinkedHashMap<Class, Class>();
    private ArrayList<Task> queue = new ArrayList<Task>();
    protected final BleConnection.Notifier notifier = new BleConnection.Notifier();

    public TaskChain(BleConnection conn) {
        this.conn = conn;
    }

    @Override
    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        AppLog.debug(handlerName(), "start()");
        // With no predefined tasks, the chain goes straight to the queue.
        if (transitions.isEmpty()) {
            predefinedTasksOver = true;
            executeQueuedTask();
        } else {
            predefinedTasksOver = false;
            executePredefinedTaskOf(transitions.keySet().iterator().next());
        }
    }

    /**
     * Used only by start for the first predefined task; later ones come from the finished task's
     * next() through executePredefinedTaskFor.
     */
    private void executePredefinedTaskOf(Class klass) {
        AppLog.debug(handlerName(), "executePredefinedTask(" + klass + ")");
        Class next = transitions.get(klass);
        try {
            Task task = (Task) klass.newInstance();
            executePredefinedTaskWith(task, next);
        } catch (Exception e) {
            AppLog.error(handlerName(), "", e);
        }
    }

    protected void executePredefinedTaskWith(Task task, Class next) {
        AppLog.debug(handlerName(), "executePredefinedTask(" + task + ", " + next + ")");
        // The chain becomes the task's callback, and next tells BleTaskBase.next() which class to
        // build when the task finishes.
        task.init(conn, this, next);
        currentTask = task;
        currentTask.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // With no current task, the message is not handled.
        return currentTask == null ? false : currentTask.handleMessage(msg);
    }

    @Override
    public void stop() {
        AppLog.debug(handlerName(), "stop()");
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        // Queued tasks are dropped, and predefinedTasksOver keeps its value.
        queue.clear();
    }

    protected void executePredefinedTaskFor(Task task) {
        AppLog.debug(handlerName(), "executePredefinedTask(" + task + ")");
        // The successor is looked up by the task's runtime class, so a task built by next()
        // continues the chain from its own entry in transitions.
        executePredefinedTaskWith(task, transitions.get(task.getClass()));
    }

    protected void executeQueuedTask() {
        AppLog.debug(handlerName(), "executeNormalTaskIfNeed()");
        // Queued tasks wait while predefined tasks run; onDone calls this method again when they
        // end.
        if (predefinedTasksOver) {
            AppLog.debug(handlerName(), "mPredefinedTasksOver=" + predefinedTasksOver);
            if (currentTask != null) {
                AppLog.debug(handlerName(), "there is one running task.");
            } else if (queue.size() == 0) {
                AppLog.debug(handlerName(), "there is no tasks in the queue.");
            } else {
                // Queued tasks run in the order they were added; init gets no next class, so they
                // never start a follow-up.
                currentTask = queue.remove(0);
                currentTask.init(conn, this, null);
                AppLog.debug(handlerName(), "execute " + currentTask);
                currentTask.start();
            }
        }
    }

    @Override
    public void addTask(Task task) {
        AppLog.debug(handlerName(), "addTask(" + task + ")");
        queue.add(task);
        // The new task starts at once only if the chain is past the predefined run and no task is
        // current.
        executeQueuedTask();
    }

    @Override
    public void cancelFirmwareUpdate() {
        Iterator<Task> iterator = queue.iterator();
        while (iterator.hasNext()) {
            // Only FirmwareUpdateTask is cancelled; other queued tasks stay.
            if (iterator.next() instanceof FirmwareUpdateTask) {
                iterator.remove();
            }
        }
        // After the running update is cancelled, the next queued task, if any, is started.
        if (currentTask != null && currentTask instanceof FirmwareUpdateTask) {
            currentTask.cancel();
            currentTask = null;
            executeQueuedTask();
        }
    }

    /**
     * Puts the link's own steps, connect, discover and the password, ahead of the given chain.
     */
    protected LinkedHashMap<Class, Class> buildTransitions(LinkedHashMap<Class, Class> chain) {
        // chain must hold at least one entry, since its first key follows PasswordTask. For
        // example, chain {A→B, B→null} gives Connect→DiscoverAndCheck→Password→A→B, and B's null
        // entry ends the run.
        LinkedHashMap<Class, Class> result = new LinkedHashMap<Class, Class>();
        result.put(ConnectTask.class, DiscoverAndCheckCompatibilityTask.class);
        result.put(DiscoverAndCheckCompatibilityTask.class, PasswordTask.class);
        result.put(PasswordTask.class, chain.keySet().iterator().next());
        result.putAll(chain);
        return result;
    }

    /**
     * A failed predefined task ends the run with ERROR. A failed queued task lets the next one
     * start.
     */
    @Override
    public void onError(int errorCode) {
        AppLog.debug(handlerName(), "onError(" + errorCode + ")");
        // currentTask is cleared first, so the queue can start its next task.
        currentTask = null;
        if (predefinedTasksOver) {
            executeQueuedTask();
        } else {
            // The predefined run stops here; predefinedTasksOver stays false, so queued tasks keep
            // waiting.
            listener.onFinished(TaskListener.TaskResult.ERROR);
        }
    }

    @Override
    public void onDone() {
        AppLog.debug(handlerName(), "onDone()");
        // Revisions read during discovery go to the listener as notify results before the chain
        // moves on.
        if (currentTask instanceof DiscoverAndCheckCompatibilityTask) {
            DiscoverAndCheckCompatibilityTask discovered = (DiscoverAndCheckCompatibilityTask) currentTask;
            listener.onResult(BleConnection.EventKey.HARDWARE_REVISION, discovered.getHardwareRevision(), true);
            listener.onResult(BleConnection.EventKey.FIRMWARE_REVISION, discovered.getFirmwareRevision(), true);
            listener.onResult(BleConnection.EventKey.SOFTWARE_REVISION, discovered.getSoftwareRevision(), true);
        }
        if (predefinedTasksOver) {
            currentTask = null;
            executeQueuedTask();
        } else {
            // next() builds the successor from the class given at init; null ends the predefined
            // run.
            Task next = currentTask.next();
            if (next != null) {
                executePredefinedTaskFor(next);
            } else {
                currentTask = null;
                // Because the flag is set and currentTask is cleared before onFinished, a task the
                // listener adds during that call starts at once.
                predefinedTasksOver = true;
                listener.onFinished(TaskListener.TaskResult.DONE);
                executeQueuedTask();
            }
        }
    }

    protected abstract String handlerName();
}
