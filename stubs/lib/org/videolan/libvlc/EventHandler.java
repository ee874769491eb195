/*
 * Stand-in for the old LibVLC event dispatcher: hands each player event to every registered
 * Handler as a Message whose data holds "event" (libVLC's code) and the event's values.
 */
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class EventHandler {

    public static final int MediaPlayerPlaying = 260;
    public static final int MediaPlayerPaused = 261;
    public static final int MediaPlayerStopped = 262;
    public static final int MediaPlayerEndReached = 265;
    public static final int MediaPlayerEncounteredError = 266;
    public static final int MediaPlayerVout = 274;

    private static final EventHandler INSTANCE = new EventHandler();

    private final ArrayList<Handler> handlers = new ArrayList<>();

    public static EventHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public synchronized void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    public synchronized void callback(int event, Bundle b) {
        b.putInt("event", event);
        for (Handler handler : handlers) {
            Message msg = Message.obtain();
            msg.setData(new Bundle(b));
            handler.sendMessage(msg);
        }
    }
}
