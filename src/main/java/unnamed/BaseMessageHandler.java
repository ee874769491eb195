/*
 * Routes Android messages to a swappable listener. A Handler bound to the given Looper passes each
 * message to dispatchMessage on that looper's thread, and dispatchMessage forwards it to the
 * current listener. setListener and dispatchMessage share the object's lock, so a listener swap
 * never interleaves with a delivery.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class BaseMessageHandler {

    protected Handler handler;

    protected MessageListener listener;

    public BaseMessageHandler(Looper looper){
        handler = new MessageHandler(looper);
    }

    public class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseMessageHandler.this.dispatchMessage(msg);
        }
    }


    protected abstract String getTag();


    protected synchronized void dispatchMessage(Message message) {

        listener.onMessage(message);

    }

    protected String getMessageName(int what) {
        return null;
    }


    /**
     * Setting the same listener again does nothing; otherwise the old listener is stopped before
     * the new one is started.
     */
    protected synchronized void setListener(MessageListener listener) {
        if (this.listener != listener) {
            if (this.listener != null) {
                this.listener.onStop();
            }
            this.listener = listener;
            this.listener.onStart();
        }
    }

}
