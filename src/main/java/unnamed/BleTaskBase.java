package unnamed;

public abstract class BleTaskBase implements Task {

    protected BleConnection connection;
    protected TaskCallback callback;
    protected Class nextTaskClass;

    @Override
    public void init(BleConnection connection, TaskCallback callback, Class nextTaskClass) {
        this.connection = connection;
        this.callback = callback;
        this.nextTaskClass = nextTaskClass;
    }

    /**
     * Builds the follow-up task from nextTaskClass with its no-argument constructor. Returns null
     * when no class was given or construction fails.
     */
    @Override
    public Task next() {
        Task task = null;
        if (nextTaskClass != null) {
            try {
                task = (Task) nextTaskClass.newInstance();
            } catch (Exception e) {
                AppLog.error(taskName(), "", e);
            }
        }
        return task;
    }

    protected abstract String taskName();
}
