/*
 * Wraps a LibVLC instance as a bound service that plays remote streams or local files onto a
 * client's Surface. onBind obtains the instance and registers a Handler with the global
 * EventHandler. That handler maps VLC event codes to MediaEventListener calls, and a dispatcher
 * forwards each call to every registered listener. Clients get the service through
 * getService(IBinder), then use attachSurface/play, pause, setTime and replay, each of which does
 * nothing while libVlc is null. onUnbind and onDestroy call stopPlayback(true), which unregisters
 * the handler and drops libVlc and mrl.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.helmet;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;

import java.util.concurrent.CopyOnWriteArrayList;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.MediaList;
import org.videolan.vlc.VLCUtil;

import unnamed.AppLog;

/**
 * 播放服务，播放网络或本地的视频。
 */
public class MediaPlayerService extends Service{
    private final String TAG = MediaPlayerService.class.getSimpleName();
    public static final String ACTION_PLAY_VIDEO = "com.bralevan.app.android.selfbalancingcar.appbase.helmet.action.PLAY_VIDEO";
    public static final String EXTRA_URI = "com.bralevan.app.android.selfbalancingcar.appbase.helmet.extra.URI";

    private final IBinder binder = new LocalBinder();
    /**
     * Null before initLibVlc and after stopPlayback(true); every control method checks it before
     * use.
     */
    private volatile LibVLC libVlc;
    /**
     * The locator last started by play or replay. Equality with a new argument decides between
     * starting afresh and continuing, and a "file" prefix selects the local-file path.
     */
    private String mrl;
    /**
     * A copy-on-write list lets listeners register or unregister while the dispatcher is
     * iterating.
     */
    private CopyOnWriteArrayList<MediaEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Kept so stopPlayback can remove the exact handler that initLibVlc added.
     */
    MediaEventHandler eventHandler;
    /**
     * Set by pause() and cleared on MediaPlayerPlaying or a remote replay. play() reads it so
     * that calling play again with the current mrl does not resume a video the user paused. The
     * pause of detachSurface does not set it, so attaching again resumes.
     */
    private boolean paused;

    public MediaPlayerService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Synchronized together with the null check, so repeated binds create at most one instance and
     * register one handler. If getting the instance throws, libVlc stays null and no handler is
     * added.
     */
    private synchronized void initLibVlc() {

        if (libVlc == null) {
            try {
                libVlc = VLCUtil.getLibVlcInstance();
                // A Handler built without a Looper uses the calling thread's looper. Here that is
                // onBind's main thread, so listener callbacks run there.
                eventHandler = new MediaEventHandler(new ListenerDispatcher());
                EventHandler.getInstance().addHandler(eventHandler);
            } catch (LibVlcException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.debug(TAG, "--onBind--");
        initLibVlc();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.debug(TAG,"---onUnbind---");
        // Releases the player on every unbind. Returning true asks Android to call onRebind rather
        // than onBind for later binds.
        stopPlayback(true);
        return true;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayback(true);
    }

    /**
     * With an empty mrl or no instance nothing happens. A different mrl starts new playback. The
     * same mrl calls libVlc.play() only when not paused by the user.
     */
    public void play(String mrl) {
        if (libVlc != null) {
            if (!TextUtils.isEmpty(mrl)) {
                if (!mrl.equals(this.mrl)) {
                    AppLog.debug(TAG, "first time to play");
                    // first time to play
                    this.mrl = mrl;
                    // Only locators beginning with "file" go through a MediaList. Everything else
                    // is handed straight to playMRL.
                    if(! mrl.startsWith("file")) {
                        libVlc.playMRL(mrl);
                        AppLog.debug(TAG, "play remote file");
                    } else {// 本地文件通过MediaList播放
                        final MediaList mediaList = new MediaList(libVlc);
                        mediaList.clear();
                        mediaList.add(mrl);
                        libVlc.setMediaList(mediaList);
                        // The list was just cleared and given this one mrl, so the last index
                        // points at it.
                        int mediaCount = libVlc.getMediaList().size();
                        libVlc.playIndex(mediaCount - 1);
                        AppLog.debug(TAG, "play local file");
                    }
                } else if (!paused) {
                    libVlc.play();
                    AppLog.debug(TAG, "go on playing");
                }
            }

        }
    }

    /**
     * Unlike play, this ignores and keeps the paused flag. The flag is cleared only when the
     * MediaPlayerPlaying event arrives.
     */
    public void resume() {
        if (libVlc != null) {
            if (!TextUtils.isEmpty(mrl)) {
                libVlc.play();
            }
        }
    }

    public void pause() {
        if (libVlc != null) {
            libVlc.pause();
            paused = true;
            AppLog.debug(TAG,"pause ");
        }
    }

    public boolean isPlaying() {
        return libVlc != null && libVlc.isPlaying();
    }

    /**
     * With clear=false only the current media stops, and the instance and mrl remain, so a later
     * play with the same mrl goes to libVlc.play(). With clear=true the service needs initLibVlc
     * again before anything plays.
     */
    public void stopPlayback(boolean clear) {
        if (libVlc != null) {
            AppLog.debug(TAG,"---stopPlay---");
            if (clear) {
                EventHandler.getInstance().removeHandler(eventHandler);
                ApplicationMain.stopVlcPlayback();
                libVlc = null;
                mrl = null;
            } else {
                libVlc.stop();
            }
            AppLog.debug(TAG,"---stopPlay finished---");
        }
    }

    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * The binder must be the LocalBinder returned by this service's onBind; any other binder fails
     * the cast.
     */
    public static MediaPlayerService getService(IBinder service) {
        return ((LocalBinder) service).getService();
    }

    /**
     * Receives media events from handler on the main thread
     */
    public interface MediaEventListener {
        public void onPlaying(Message msg);
        public void onEndReached(Message msg);
        public void onStopped(Message msg);
        public void onError(Message msg);
        public void onPaused(Message msg);
        public void onTimeChanged(Message msg);
        public void onVout(Message msg);

    }

    public void registerMediaEventListener(MediaEventListener listener) {
        boolean result = listeners.add(listener);
        AppLog.debug(TAG,"---registerMediaEventListener---" + result);
    }
    public void unregisterMediaEventListener(MediaEventListener listener) {
        boolean result = listeners.remove(listener);
        AppLog.debug(TAG,"---unregisterMediaEventListener---" + result);
    }

    /**
     * Forwards each event to every registered listener in registration order, and is the single
     * listener given to MediaEventHandler.
     */
    class ListenerDispatcher implements MediaEventListener{

        @Override
        public void onPlaying(Message msg) {
            for (MediaEventListener listener : listeners) {
                listener.onPlaying(msg);
            }
        }

        @Override
        public void onEndReached(Message msg) {
            for (MediaEventListener listener : listeners) {
                listener.onEndReached(msg);
            }
        }

        @Override
        public void onStopped(Message msg) {
            for (MediaEventListener listener : listeners) {
                listener.onStopped(msg);
            }
        }

        @Override
        public void onError(Message msg) {
            for (MediaEventListener listener : listeners) {
                listener.onError(msg);
            }
        }

        @Override
        public void onPaused(Message msg) {
            for (MediaEventListener listener : listeners) {
                listener.onPaused(msg);
            }
        }

        @Override
        public void onTimeChanged(Message msg) {
            for (MediaEventListener listener : listeners) {
                listener.onTimeChanged(msg);
            }
        }

        @Override
        public void onVout(Message msg) {
            for (MediaEventListener listener : listeners) {
                listener.onVout(msg);
            }
        }
    }

    class MediaEventHandler extends Handler {
        private MediaEventListener listener;

        public MediaEventHandler(MediaEventListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            if (listener != null) {
                // The VLC event code is read from the message bundle's "event" int. Codes not
                // matched below are ignored.
                int event = msg.getData().getInt("event");
                switch (event) {
                    case EventHandler.MediaPlayerPlaying:
                        listener.onPlaying(msg);
                        // Clearing the flag when playback actually starts lets a later play with
                        // the same mrl continue again.
                        paused = false;
                        break;
                    case EventHandler.MediaPlayerPaused:
                        listener.onPaused(msg);
                        break;
                    case EventHandler.MediaPlayerStopped:
                        listener.onStopped(msg);
                        break;
                    case EventHandler.MediaPlayerEndReached:
                        listener.onEndReached(msg);
                        break;
                    case EventHandler.MediaPlayerEncounteredError:
                        listener.onError(msg);
                        break;
                    case 267:
                        listener.onTimeChanged(msg);
                        break;
                    case EventHandler.MediaPlayerVout:
                        listener.onVout(msg);
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * 渲染surface
     * @param surface
     * @param videoPlayer
     */
    public void attachSurface(Surface surface, IVideoPlayer videoPlayer, String mrl) {
        // Attaching also calls play(mrl), so the three cases described on play decide whether
        // playback starts, continues or stays paused.
        if (libVlc != null) {
            AppLog.debug(TAG,"---attachSurface---");
            libVlc.attachSurface(surface, videoPlayer);
            play(mrl);
        }
    }

    public void detachSurface() {
        if (libVlc != null) {
            AppLog.debug(TAG,"---detachSurface---");
            // The pause below goes straight to libVlc and leaves the paused flag unchanged.
            libVlc.detachSurface();
            // 停止渲染到surface
            libVlc.pause();
        }
    }

    /**
     * Both getters return 0 when there is no instance, so callers cannot tell "no player" from a
     * zero position or length.
     */
    public long getTime() {
        return libVlc != null ? libVlc.getTime() : 0;
    }

    public long getLength() {
        return libVlc != null ? libVlc.getLength() : 0;
    }

    public void setTime(long time) {
        if (libVlc != null) {
            libVlc.setTime(time);
        }
    }

    /**
     * Restarts the current mrl from the beginning, rebuilding the one-item list for local files.
     * Only the remote branch clears paused directly; for local files it is cleared when the
     * Playing event arrives.
     */
    public void replay() {
        if (libVlc != null) {
            if (!TextUtils.isEmpty(mrl)) {
                if(mrl.startsWith("file")) {
                    final MediaList mediaList = new MediaList(libVlc);
                    mediaList.clear();
                    mediaList.add(mrl);
                    libVlc.setMediaList(mediaList);
                    int mediaCount = libVlc.getMediaList().size();
                    libVlc.playIndex(mediaCount - 1);
                    AppLog.debug(TAG, "play local file");
                }else{
                    libVlc.playMRL(mrl);
                    AppLog.debug(TAG,"replay");
                    paused = false;
                }
            }
        }
    }
}
