/*
 * Stand-in for the old VLC app's classic control bar: one play/pause button that shows the
 * state and hands taps to the listener.
 */
package org.videolan.vlc.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import org.videolan.vlc.interfaces.IPlayerControl;
import org.videolan.vlc.interfaces.OnPlayerControlListener;

public class PlayerControlClassic extends Button implements IPlayerControl {

    private OnPlayerControlListener listener;

    public PlayerControlClassic(Context context) {
        super(context);
        setState(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPlayPause();
                }
            }
        });
    }

    @Override
    public void setState(boolean isPlaying) {
        setText(isPlaying ? "||" : ">");
    }

    /**
     * Ignored in this stub, which has only the play/pause button, so no seek callback is ever
     * sent.
     */
    @Override
    public void setSeekable(boolean isSeekable) {
    }

    @Override
    public void setOnPlayerControlListener(OnPlayerControlListener listener) {
        this.listener = listener;
    }
}
