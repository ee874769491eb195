/* Stand-in for the old VLC app's player control callbacks. */
package org.videolan.vlc.interfaces;

public interface OnPlayerControlListener {
    void onPlayPause();

    void onSeek(int delta);

    void onSeekTo(long position);

    void onShowInfo(String info);
}
