/*
 * Callback contract for BaseMessageHandler: a listener is started, fed messages, then stopped when
 * replaced.
 */
package unnamed;

import android.os.Message;

public interface MessageListener {

    void onMessage(Message message);

    void onStart();

    void onStop();

}
