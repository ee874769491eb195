/*
 * A task that finishes as soon as it starts: start calls callback.onDone at once, it handles no
 * messages, and cancel has nothing to undo.
 */
package unnamed;

import android.os.Message;

/**
 * The last link of the connect chain: it completes at once, so the chain reports DONE.
 */
public class ConnectionReadyTask extends BleTaskBase {

    @Override
    public void start() {
        callback.onDone();
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void cancel() {
    }

    @Override
    protected String taskName() {
        return "ConnectionReadyTask";
    }
}
