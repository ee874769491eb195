/* Stand-in for the old VLC app's player control bar contract. */
package org.videolan.vlc.interfaces;

public interface IPlayerControl {
    void setState(boolean isPlaying);

    void setSeekable(boolean isSeekable);

    void setOnPlayerControlListener(OnPlayerControlListener listener);
}
