package unnamed;

public abstract class BleTaskBase implements Task {

    protected BleConnection connection;
    protected TaskCallback callback;
    protected Class taskClass;

    @Override
    public void init(BleConnection connection, TaskCallback callback, Class taskClass) {
        this.connection = connection;
        this.callback = callback;
        this.taskClass = taskClass;
    }

    /**
     * Builds the follow-up task from taskClass with its no-argument constructor. Returns null when
     * no class was given or construction fails.
     */
    @Override
    public Task next() {
        Task task = null;
        if (taskClass != null) {
            try {
                task = (Task) taskClass.newInstance();
            } catch (Exception e) {
                AppLog.error(taskName(), "", e);
            }
        }
        return task;
    }

    protected abstract String taskName();
}
