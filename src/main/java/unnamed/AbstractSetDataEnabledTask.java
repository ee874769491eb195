/*
 * Sends one command through the write-without-response characteristic of the car control service,
 * running the write as a CommandSubTask that reports back to this task. start builds the
 * characteristic, attaches the command and starts the sub-task. handleMessage and cancel pass
 * straight through to the sub-task, and its outcome returns through onDone or onError.
 */
package unnamed;

import android.os.Message;

public abstract class AbstractSetDataEnabledTask extends BleTaskBase implements Task.TaskCallback {

    private CommandSubTask pendingTask;
    private Command request;
    private int resultCode;

    /**
     * An inner class, so its log name comes from the enclosing task's taskName and subclasses name
     * both tasks at once.
     */
    class CommandSubTask extends CharacteristicTask {

        public CommandSubTask(CharacteristicSpec spec, int resultCode) {
            super(spec, resultCode);
        }

        @Override
        protected String taskName() {
            return AbstractSetDataEnabledTask.this.taskName();
        }

    }

    public AbstractSetDataEnabledTask(Command request, int resultCode) {
        this.request = request;
        this.resultCode = resultCode;
    }

    @Override
    public void start() {
        WriteWithoutResponseCharacteristic spec = (WriteWithoutResponseCharacteristic) connection.getProfile().findService(CarControlService.SERVICE_UUID)
                .createCharacteristic(WriteWithoutResponseCharacteristic.CHARACTERISTIC_UUID);
        spec.setCommand(request);
        pendingTask = new CommandSubTask(spec, resultCode);
        pendingTask.init(connection, this, null);
        pendingTask.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // pendingTask is only created in start.
        return pendingTask.handleMessage(msg);
    }

    @Override
    public void cancel() {
        pendingTask.cancel();
    }

    @Override
    public void onDone() {
        callback.onDone();
    }

    @Override
    public void onError(int code) {
        // The sub-task's code is dropped, so callers always see the resultCode given to the
        // constructor.
        callback.onError(resultCode);
    }
}
