/*
 * Shows a live preview from a camera reached over Wi-Fi and lets the user record video or take a
 * photo. The stream is an RTSP URL played by LibVLC onto a SurfaceView. When no URL was saved,
 * onCreateView uses the Wi-Fi gateway address as cameraHost and sends status and battery requests
 * through RxJava. The status reply supplies the stream id, which becomes videoUrl and starts
 * playback. LibVLC events reach the fragment through MediaEventHandler, and video size changes are
 * applied on the UI thread through UiMessageHandler. A two-page ViewPager picks video or photo
 * mode; playback starts in onResume, stops in onPause, and onDestroy releases listeners, the
 * player and pending requests.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.WiFiBroadcastReceiver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.VLCUtil;
import org.videolan.vlc.WeakHandler;

import rx.schedulers.Schedulers;

import org.greenrobot.eventbus.Subscribe;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import android.support.annotation.Nullable;
import rx.subscriptions.CompositeSubscription;
import unnamed.HelmetCommands;
import unnamed.NetworkUtil;
import unnamed.OkHttpManager;
import unnamed.AppLog;
import unnamed.ToastUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Implements IVideoPlayer so that LibVLC, once attached to the surface in surfaceChanged, can
 * report video geometry through setSurfaceSize.
 */
public class FragmentHelmetPreview extends Fragment implements IVideoPlayer {

    public static final String TAG = "FragmentHelmetPreview";
    private static final String KEY_VIDEO_URL = "video_url";
    /**
     * Scale modes read by updateSurfaceLayout; scaleMode starts as SCALE_BEST_FIT and nothing in
     * this class assigns it again.
     */
    private static final int SCALE_BEST_FIT = 0;
    private static final int SCALE_FIT_HORIZONTAL = 1;
    private static final int SCALE_FIT_VERTICAL = 2;
    private static final int SCALE_FILL = 3;
    private static final int SCALE_16_9 = 4;
    private static final int SCALE_4_3 = 5;
    private static final int SCALE_ORIGINAL = 6;
    /**
     * Stream ids compared in buildRtspUrl against the number parsed from the status response; each
     * selects a different RTSP path. STREAM_DEFAULT has the same value as STREAM_MAIN.
     */
    private static final int STREAM_SUB = 2;
    private static final int STREAM_AUDIO = 3;
    private static final int STREAM_ALT = 4;
    private static final int STREAM_MAIN = 1;
    private static final int STREAM_DEFAULT = 1;

    /**
     * Number of mode pages (video and photo). It is used both as the adapter count and as the
     * offscreen limit, so both labels stay instantiated for getChildAt.
     */
    private static int pageCount = 2;
    /**
     * Minimum horizontal drag, in pixels, before a swipe on cameraFrame switches the mode page.
     */
    private int touchSlop;

    private String videoUrl;
    private View cameraFrame;
    private TextView batteryText;
    private Chronometer recordChronometer;
    private ImageView galleryButton;
    private ImageView settingButton;
    private ImageView shutterButton;
    private ImageView batteryIcon;
    private ImageView drawerClockButton;
    private View leftPlaceholder;
    private View rightPlaceholder;
    private ViewPager viewPager;
    private View viewPagerContainer;
    private SurfaceView surfaceView;
    private FrameLayout surfaceFrame;
    /**
     * Gates startPlayback. It is true once videoUrl came from saved state or from a usable status
     * response, so an earlier onResume plays nothing.
     */
    private boolean videoReady;
    /**
     * Set by onPlaybackEnded; handlePlaybackRestart restarts the stream only while this is true.
     */
    private boolean playbackEnded;
    /**
     * Camera recording state. It is taken from the status response and flipped on each successful
     * record request, and it decides the shutter icon and whether the chronometer runs.
     */
    private boolean recording = false;
    /**
     * Last buffer size, visible size and sample aspect ratio reported by LibVLC, kept so
     * updateSurfaceLayout and onConfigurationChanged can recompute the layout later.
     */
    private int bufferHeight;
    private int bufferWidth;
    private int visibleHeight;
    private int visibleWidth;
    private int sarNumerator;
    private int sarDenominator;
    private int scaleMode = SCALE_BEST_FIT;
    /**
     * Key/value pairs parsed from the latest status response.
     */
    private Map<String, String> responseParams = new HashMap<>();
    private SurfaceHolder surfaceHolder;
    private CompositeSubscription subscriptions;
    /**
     * Host used in every HTTP request and RTSP URL. It is set to the gateway address in
     * onCreateView, and updateWifiState updates or clears it.
     */
    String cameraHost;
    private ProgressDialog progressDialog;
    /**
     * Raw X at touch down and the distance moved since, used by the swipe gesture on cameraFrame;
     * both go back to zero on up or cancel.
     */
    private float touchDownX = 0;
    private float touchDeltaX = 0;
    /**
     * Player instance from VLCUtil. It is fetched in onCreate, or again in surfaceChanged if still
     * null, and onDestroy stops and clears it.
     */
    LibVLC libVlc;

    // Request kinds sent to the camera; each selects how its response is handled
    private static final class ResponseType {
        static final int BATTERY_LEVEL = 1;
        static final int TAKE_PHOTO = 2;
        static final int RECORD = 3;
        static final int STATUS = 4;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        this.touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
        subscriptions = new CompositeSubscription();
        try {
            if (libVlc == null) {
                libVlc = VLCUtil.getLibVlcInstance();
            }
            EventHandler.getInstance().addHandler(vlcEventHandler);
        } catch (LibVlcException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Replays the stored video geometry so the surface is re-laid out for the new orientation.
        // Before any video size is known the stored values are zero, and setSurfaceSize returns at
        // once.
        setSurfaceSize(bufferWidth, bufferHeight, visibleWidth, visibleHeight, sarNumerator, sarDenominator);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loading dialog stays up until playback starts, a request fails, or a status response
        // has no usable stream.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        View view = inflater.inflate(R.layout.fragment_helmet_preview, container, false);
        bindViews(view);
        // Reuse the saved stream URL if there is one, otherwise ask the camera for it
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_VIDEO_URL)
                && !TextUtils.isEmpty(savedInstanceState.getString(KEY_VIDEO_URL))) {
            videoUrl = savedInstanceState.getString(KEY_VIDEO_URL);
            videoReady = true;
        } else {
            videoReady = false;
            // Without Wi-Fi no request is sent, so cameraHost stays unset, and the loading
            // dialog gives way to a network error.
            if (NetworkUtil.isWifiConnected(getContext())) {
                // Status and battery requests are separate subscriptions on the io scheduler, so
                // their responses may arrive in either order; only the status reply starts
                // playback.
                cameraHost = NetworkUtil.getGatewayAddress(getContext());
                queryStatus(buildStatusUrl(cameraHost));
                queryBattery(buildBatteryUrl(cameraHost));
            } else {
                AppLog.error(TAG, "WIFI IS  OFF");
                progressDialog.dismiss();
                ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
            }
        }
        return view;
    }

    /**
     * Looks up the views and wires the mode pager, shutter, swipe and navigation listeners. It
     * then picks the surface pixel format from preferences and registers surfaceCallback so LibVLC
     * attaches once the surface exists.
     */
    private void bindViews(View view) {
        recordChronometer = (Chronometer) view.findViewById(R.id.chronometer);
        recordChronometer.setText("00:00:00");
        recordChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Chronometer text is MM:SS under an hour and H:MM:SS after, so the format pads it
                // to HH:MM:SS. For example, 05:12 becomes 00:05:12, and after 3600000 ms 1:05:12
                // becomes 01:05:12.
                if (SystemClock.elapsedRealtime() - chronometer.getBase() > 3600000L) {
                    chronometer.setFormat("0%s");
                } else {
                    chronometer.setFormat("00:%s");
                }
            }
        });

        cameraFrame = view.findViewById(R.id.cameraFrame);

        leftPlaceholder = view.findViewById(R.id.placeHolderLeft);
        rightPlaceholder = view.findViewById(R.id.placeHolderRight);

        surfaceFrame = (FrameLayout) view.findViewById(R.id.player_surface_frame);
        surfaceView = (SurfaceView) view.findViewById(R.id.surfaceView);
        batteryText = (TextView) view.findViewById(R.id.tv_battery);

        surfaceHolder = surfaceView.getHolder();
        batteryIcon = (ImageView) view.findViewById(R.id.iv_battery);

        galleryButton = (ImageView) view.findViewById(R.id.gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ActivityGallery.class);
                startActivity(intent);
            }
        });

        settingButton = (ImageView) view.findViewById(R.id.setting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ActivityHelmetSetting.class);
                // Passes the current recording state to the settings screen under the extra
                // "recording".
                intent.putExtra("recording", recording);
                startActivity(intent);
            }
        });

        shutterButton = (ImageView) view.findViewById(R.id.action);
        // Kept disabled until a status response or the first playing event enables it. It also
        // acts as a busy flag while a shutter request is pending.
        shutterButton.setEnabled(false);

        drawerClockButton = (ImageView) view.findViewById(R.id.ib_drawer_clock);

        viewPagerContainer = view.findViewById(R.id.viewPagerContainer);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.setOffscreenPageLimit(pageCount);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.ViewPager_min_margin));
        viewPager.setAdapter(new ModePagerAdapter());
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 0 is video mode and sends the record toggle; page 1 is photo mode and takes
                // a picture. The button is disabled before sending, and the matching response or
                // error handler re-enables it.
                if (shutterButton.isEnabled()) {
                    if (viewPager.getCurrentItem() == 0) {
                        shutterButton.setEnabled(false);
                        toggleRecord(buildRecordUrl(cameraHost));
                    } else if (viewPager.getCurrentItem() == 1) {
                        shutterButton.setEnabled(false);
                        takePhoto(buildPhotoUrl(cameraHost));
                    }
                } else {
                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.loading);
                }
            }
        });
        drawerClockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clock button closes the hosting activity.
                getActivity().finish();
            }
        });

        viewPager.setCurrentItem(0, true);
        // Forwards every touch on the container to the pager, so the pager scrolls from anywhere
        // inside the container.
        viewPagerContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return viewPager.dispatchTouchEvent(event);
            }
        });

        viewPager.addOnPageChangeListener(new ModePageChangeListener());

        // Tapping the left placeholder selects video mode and the right one selects photo mode;
        // the cameraFrame swipe also reaches these handlers through performClick.
        leftPlaceholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0, true);
                showVideoTab();
            }
        });
        rightPlaceholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1, true);
                showPhotoTab();
            }
        });

        cameraFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A horizontal drag beyond touchSlop selects a mode: a rightward (positive) delta
                // picks video and a leftward one picks photo. With touchSlop 16, a move from x=100
                // to x=130 gives delta 30 and selects video. Each further MOVE past the slop
                // clicks again.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchDownX = event.getRawX();
                        break;
                    }
                    // ACTION_UP has no break, so it falls through to the reset under
                    // ACTION_CANCEL.
                    case MotionEvent.ACTION_UP: {
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        touchDownX = 0;
                        touchDeltaX = 0;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        touchDeltaX = event.getRawX() - touchDownX;
                        if (Math.abs(touchDeltaX) > touchSlop) {
                            if (touchDeltaX > 0) {
                                leftPlaceholder.performClick();
                            } else {
                                rightPlaceholder.performClick();
                            }
                        }
                        break;
                    }
                }
                // Returns true for every action so the rest of the gesture keeps arriving at this
                // listener.
                return true;
            }
        });

        // The chroma_format preference picks the surface format: "YV12" gives YV12, "RV16" gives
        // RGB_565, and any other value, including the empty default, gives RGBX_8888.
        String chroma = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("chroma_format", "");
        if(chroma.equals("YV12")) {
            surfaceHolder.setFormat(ImageFormat.YV12);
        } else if(chroma.equals("RV16")) {
            surfaceHolder.setFormat(PixelFormat.RGB_565);
            PixelFormat info = new PixelFormat();
            PixelFormat.getPixelFormatInfo(PixelFormat.RGB_565, info);
        } else {
            surfaceHolder.setFormat(PixelFormat.RGBX_8888);
            PixelFormat info = new PixelFormat();
            PixelFormat.getPixelFormatInfo(PixelFormat.RGBX_8888, info);
        }

        // surfaceCallback is registered before LibVLC.restart is given the activity.
        surfaceHolder.addCallback(surfaceCallback);
        LibVLC.restart(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        surfaceView.setKeepScreenOn(true);
        startPlayback(videoUrl);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPlayback();
        surfaceView.setKeepScreenOn(false);
    }

    @Override
    public void onDestroy() {
        // Dismisses a showing dialog and removes the VLC event handler before stopping the player.
        // It also unsubscribes pending requests so their handlers no longer run against this
        // fragment's views.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        EventHandler.getInstance().removeHandler(vlcEventHandler);
        if (libVlc != null) {
            libVlc.stop();
            libVlc = null;
        }

        if (subscriptions != null) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }
    }

    /**
     * Highlights the video label and whitens the photo label. It resets the chronometer format for
     * times under an hour and shows the pause or record icon according to recording. Pager
     * children may be absent, hence the null checks.
     */
    private void showVideoTab() {
        recordChronometer.setVisibility(View.VISIBLE);
        recordChronometer.setFormat("00:%s");
        if (recording) {
            shutterButton.setImageResource(R.drawable.icon_pause_video);
        } else {
            shutterButton.setImageResource(R.drawable.icon_shotting_video);
        }
        TextView textView = (TextView) viewPager.getChildAt(0);
        if (textView != null) {
            textView.setTextColor(getResources().getColor(R.color.camera_scroll_color));
        }
        textView = (TextView) viewPager.getChildAt(1);
        if (textView != null) {
            textView.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Photo-mode counterpart of showVideoTab: photo shutter icon, chronometer hidden, photo label
     * highlighted and video label whitened.
     */
    private void showPhotoTab() {
        shutterButton.setImageResource(R.drawable.icon_shotting_photo);
        recordChronometer.setVisibility(View.GONE);
        TextView textView = (TextView) viewPager.getChildAt(1);
        if (textView != null) {
            textView.setTextColor(getResources().getColor(R.color.camera_scroll_color));
        }
        textView = (TextView) viewPager.getChildAt(0);
        if (textView != null) {
            textView.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    public void setSurfaceSize(int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        if (width * height == 0) {
            return;
        }
        // store video size
        this.bufferHeight = height;
        this.bufferWidth = width;
        this.visibleHeight = visibleHeight;
        this.visibleWidth = visibleWidth;
        this.sarNumerator = sarNum;
        this.sarDenominator = sarDen;
        Message msg = uiHandler.obtainMessage(UiMessageHandler.SURFACE_SIZE);
        uiHandler.sendMessage(msg);
    }

    /**
     * Sizes surfaceFrame to the displayed video area and surfaceView to the whole buffer scaled by
     * the same factor, so the visible part of the buffer fills the frame.
     */
    private void updateSurfaceLayout() {
        int dw = getActivity().getWindow().getDecorView().getWidth();
        int dh = getActivity().getWindow().getDecorView().getHeight();
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Swaps width and height when they disagree with the configured orientation; for example,
        // 1920x1080 while in portrait becomes 1080x1920.
        if((dw > dh && isPortrait) || (dw < dh && !isPortrait)) {
            int d = dw;
            dw = dh;
            dh = d;
        }

        if (dw * dh == 0 || bufferWidth * bufferHeight == 0) {
            AppLog.error(TAG, "Invalid surface size");
            return;
        }

        // compute the aspect ratio
        double ar, vw;
        // Non-square pixels stretch the visible width by sarNum/sarDen. For example, visible
        // 720x576 with SAR 16/15 gives vw 768 and ar 768/576 ≈ 1.333.
        double density = (double) sarNumerator / sarDenominator;
        if (density == 1.0) {
            vw = visibleWidth;
            ar = (double) visibleWidth / visibleHeight;
        } else {
            vw = visibleWidth * density;
            ar = vw / visibleHeight;
        }

        // compute the display aspect ratio
        double dar = (double) dw / dh;

        // SCALE_BEST_FIT shrinks whichever side would overflow. A 1080x1920 display (dar 0.5625)
        // with ar 1.778 has dar < ar, so dh = 1080/1.778 ≈ 607 and dw stays 1080.
        switch (scaleMode) {
            case SCALE_BEST_FIT:
                if (dar < ar)
                    dh = (int) (dw / ar);
                else
                    dw = (int) (dh * ar);
                break;
            case SCALE_FIT_HORIZONTAL:
                dh = (int) (dw / ar);
                break;
            case SCALE_FIT_VERTICAL:
                dw = (int) (dh * ar);
                break;
            case SCALE_FILL:
                break;
            case SCALE_16_9:
                if (dar < 16.0 / 9.0)
                    dh = (int) (dw / (16.0 / 9.0));
                else
                    dw = (int) (dh * (16.0 / 9.0));
                break;
            case SCALE_4_3:
                if (dar < 4.0 / 3.0)
                    dh = (int) (dw / (4.0 / 3.0));
                else
                    dw = (int) (dh * (4.0 / 3.0));
                break;
            case SCALE_ORIGINAL:
                dh = visibleHeight;
                dw = (int) vw;
                break;
        }

        // set display size
        surfaceHolder.setFixedSize(bufferWidth, bufferHeight);
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        // Integer math multiplies before dividing. With buffer 1920x1088, visible 1920x1080, dw
        // 1080 and dh 607, the view is 1080 by 1088*607/1080 = 611 while the frame is 1080x607, so
        // the padding rows lie outside the frame.
        lp.width = bufferWidth * dw / visibleWidth;
        lp.height = bufferHeight * dh / visibleHeight;
        surfaceView.setLayoutParams(lp);

        lp = surfaceFrame.getLayoutParams();
        lp.width = dw;
        lp.height = dh;
        surfaceFrame.setLayoutParams(lp);
        surfaceView.invalidate();
    }

    /**
     * Requests the camera status, from which handleStatusResponse reads the stream id and
     * recording state.
     */
    public void queryStatus(String url) {
        requestAndDispatch(url, ResponseType.STATUS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the stream URL only when it is known, so onCreateView can play again without
        // asking the camera.
        if (!TextUtils.isEmpty(videoUrl)) {
            outState.putString(KEY_VIDEO_URL, videoUrl);
        }
    }

    /**
     * Runs surface layout updates on the thread of the handler's looper; a message is dropped when
     * getOwner returns null.
     */
    static class UiMessageHandler extends WeakHandler<FragmentHelmetPreview> {
        private final static int SURFACE_SIZE = 1;

        public UiMessageHandler(FragmentHelmetPreview owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            FragmentHelmetPreview fragmentHelmetPreview = getOwner();
            if (fragmentHelmetPreview == null)
                return;
            switch (msg.what) {
                case SURFACE_SIZE:
                    fragmentHelmetPreview.updateSurfaceLayout();
                    break;
            }
        }
    }

    /**
     * Maps the stream id from the status response to an RTSP path on cameraHost and sets network
     * caching to 400 before returning it. An id outside the four known values returns the empty
     * string, which handleStatusResponse reports as a network error.
     */
    private String buildRtspUrl(int streamType) {
        String rtspUrl = "";
        switch (streamType) {
            case STREAM_MAIN:
                libVlc.setNetworkCaching(400);
                rtspUrl = "rtsp://" + cameraHost + "/liveRTSP/av1";
                break;
            case STREAM_SUB:
                libVlc.setNetworkCaching(400);
                rtspUrl = "rtsp://" + cameraHost + "/liveRTSP/v1";
                break;
            case STREAM_AUDIO:
                libVlc.setNetworkCaching(400);
                rtspUrl = "rtsp://" + cameraHost + "/liveRTSP/av2";
                break;
            case STREAM_ALT:
                libVlc.setNetworkCaching(400);
                rtspUrl = "rtsp://" + cameraHost + "/liveRTSP/av4";
                break;
            default:
                break;
        }
        return rtspUrl;
    }

    /**
     * Only records that the stream ended; the restart happens in handlePlaybackRestart on a later
     * MediaPlayerVout event.
     */
    private void onPlaybackEnded() {
        playbackEnded = true;
    }

    /**
     * Clears the loading dialog and shows a network error toast; the shutter state is left as it
     * is.
     */
    private void onPlaybackError() {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
    }

    /**
     * On a playing event, enables the shutter and removes the loading dialog if it is still up.
     */
    private void onPlaybackStarted() {
        shutterButton.setEnabled(true);
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reads the integer stored under "data" with the Vout event. A zero after the stream has ended
     * stops the player and starts videoUrl afresh; in every case a showing dialog is dismissed.
     */
    private void handlePlaybackRestart(Message msg) {
        int resultCode = msg.getData().getInt("data");
        if (resultCode == 0 && playbackEnded) {
            stopPlayback();
            startPlayback(videoUrl);
        }
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Does nothing until videoReady is set. With videoReady but an empty url, it shows a network
     * error and clears the dialog instead of playing.
     */
    private void startPlayback(String url) {
        if (videoReady) {
            if (!TextUtils.isEmpty(url)) {
                libVlc.playMRL(url);
            } else {
                ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Receives LibVLC events posted through EventHandler and maps playing, end and error events to
     * the fragment's callbacks. Any event not listed is logged in hex.
     */
    static class MediaEventHandler extends WeakHandler<FragmentHelmetPreview> {
        public MediaEventHandler(FragmentHelmetPreview owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            FragmentHelmetPreview fragmentHelmetPreview = getOwner();
            if (fragmentHelmetPreview == null)
                return;

            switch (msg.getData().getInt("event")) {
                case EventHandler.MediaPlayerPlaying:
                    AppLog.debug(TAG, "MediaPlayerPlaying");
                    fragmentHelmetPreview.onPlaybackStarted();
                    break;
                case EventHandler.MediaPlayerPaused:
                    AppLog.debug(TAG, "MediaPlayerPaused");
                    break;
                case EventHandler.MediaPlayerStopped:
                    AppLog.debug(TAG, "MediaPlayerStopped");
                    break;
                case EventHandler.MediaPlayerEndReached:
                    AppLog.debug(TAG, "MediaPlayerEndReached");
                    fragmentHelmetPreview.onPlaybackEnded();
                    break;
                case EventHandler.MediaPlayerEncounteredError:
                    AppLog.debug(TAG, "MediaPlayerEncounteredError");
                    fragmentHelmetPreview.onPlaybackError();
                    break;
                case 268:
                    break;
                case EventHandler.MediaPlayerVout:
                    fragmentHelmetPreview.handlePlaybackRestart(msg);
                    break;
                default:
                    AppLog.error(TAG, String.format("Event not handled (0x%x)",
                            msg.getData().getInt("event")));
                    break;
            }
        }
    }

    /**
     * Both handlers are created with the fragment and reach it only through getOwner.
     */
    private final Handler uiHandler = new UiMessageHandler(this);

    private final Handler vlcEventHandler = new MediaEventHandler(this);

    /**
     * Attaches the player to the surface on each surfaceChanged and detaches it when the surface
     * is destroyed.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (libVlc != null)
                libVlc.detachSurface();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (format == PixelFormat.RGBX_8888)
                AppLog.debug(TAG, "Pixel format is RGBX_8888");
            else if (format == PixelFormat.RGB_565)
                AppLog.debug(TAG, "Pixel format is RGB_565");
            else if (format == ImageFormat.YV12)
                AppLog.debug(TAG, "Pixel format is YV12");
            else
                AppLog.debug(TAG, "Pixel format is other/unknown");
            try {
                // Fetches a new instance when libVlc is null, for example after getLibVlcInstance
                // threw in onCreate.
                if (libVlc == null)
                    libVlc = VLCUtil.getLibVlcInstance();
                libVlc.attachSurface(holder.getSurface(), FragmentHelmetPreview.this);
            } catch (LibVlcException e) {
                e.printStackTrace();
            }
        }
    };

    private void stopPlayback() {
        if (libVlc != null) {
            libVlc.stop();
        }
    }

    /**
     * URL builders hand cameraHost to HelmetCommands; an empty host from updateWifiState is passed
     * through unchanged.
     */
    private String buildStatusUrl(String ip) {
        return HelmetCommands.getStatusUrl(ip);
    }

    private String buildPhotoUrl(String ip) {
        return HelmetCommands.getTakePhotoUrl(ip);
    }

    private String buildRecordUrl(String ip) {
        return HelmetCommands.getRecordUrl(ip);
    }

    private String buildBatteryUrl(String ip) {
        return HelmetCommands.getBatteryUrl(ip);
    }

    /**
     * Each wrapper tags its request with the ResponseType that picks its response handler.
     */
    private void queryBattery(String url) {
        requestAndDispatch(url, ResponseType.BATTERY_LEVEL);
    }

    private void takePhoto(String url) {
        requestAndDispatch(url, ResponseType.TAKE_PHOTO);
    }

    private void toggleRecord(String url) {
        requestAndDispatch(url, ResponseType.RECORD);
    }

    /**
     * Runs one HTTP GET on Schedulers.io() and delivers the result through the scheduler from
     * AndroidSchedulers.mainThread(). The handlers below change views, so delivery has to reach the UI thread.
     * responseType picks the handler. Each subscription is added to subscriptions, which onDestroy
     * releases.
     */
    private void requestAndDispatch(final String url, final int responseType) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> observer) {
                try {
                    String result = OkHttpManager.getInstance().fetchString(url);
                    observer.onNext(result);
                    observer.onCompleted();
                } catch (IOException e) {
                    observer.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onNext(String s) {
                dispatchResponse(s);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                // Only shutter requests disabled the button, so only they re-enable it on failure.
                if (responseType == ResponseType.RECORD || responseType == ResponseType.TAKE_PHOTO) {
                    shutterButton.setEnabled(true);
                }
                if (null != progressDialog && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
            }

            // Routes the body by responseType; any value other than the four ResponseType
            // constants is ignored.
            public void dispatchResponse(String s) {
                if (responseType == ResponseType.BATTERY_LEVEL) {
                    handleBatteryResponse(s);
                } else if (responseType == ResponseType.RECORD) {
                    handleRecordResponse(s);
                } else if (responseType == ResponseType.TAKE_PHOTO) {
                    handlePhotoResponse(s);
                } else if (responseType == ResponseType.STATUS) {
                    handleStatusResponse(s);
                }
            }
        });
        subscriptions.add(subscription);
    }

    /**
     * Needs both the RTSP stream id and the record status, and shows a network error if either is
     * missing. Otherwise it builds videoUrl, syncs the shutter icon and chronometer with the
     * camera's recording state, and starts playback. A camera already recording shows 00:00:00,
     * counting from this response, because the base is set to now.
     */
    private void handleStatusResponse(String response) {
        responseParams = HelmetCommands.parse(response);
        String rtspStream = responseParams == null ? null : responseParams.get(getString(R.string.Camera_Preview_RTSP_av));
        String recordStatus = responseParams == null ? null : responseParams.get(getString(R.string.Camera_Preview_MJPEG_status_record));
        if (responseParams == null || responseParams.isEmpty() || TextUtils.isEmpty(rtspStream) || TextUtils.isEmpty(recordStatus)) {
            progressDialog.dismiss();
            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
        } else {
            videoUrl = buildRtspUrl(Integer.valueOf(rtspStream));
            shutterButton.setEnabled(true);
            // Only the exact value "Recording" counts as recording; any other status, including a
            // different case, is treated as idle.
            if ("Recording".equals(recordStatus)) {
                recording = true;
            } else {
                recording = false;
            }
            if (recording) {
                shutterButton.setImageResource(R.drawable.icon_pause_video);
            } else {
                shutterButton.setImageResource(R.drawable.icon_shotting_video);
            }

            if (recordChronometer != null) {
                if (recording) {
                    recordChronometer.setBase(SystemClock.elapsedRealtime());
                    recordChronometer.start();
                } else {
                    recordChronometer.stop();
                    recordChronometer.setText("00:00:00");
                    recordChronometer.setBase(SystemClock.elapsedRealtime());
                }
            }

            if (!TextUtils.isEmpty(videoUrl)) {
                videoReady = true;
                startPlayback(videoUrl);
            } else {
                progressDialog.dismiss();
                ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
            }
        }
    }

    /**
     * A null body or the exact failure reply compared here counts as failure; any other body
     * counts as success. The shutter is re-enabled either way.
     */
    private void handlePhotoResponse(String result) {
        if (result == null || result.equals("709\n???\n")) {
            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.taking_photo_fail);
        } else {
            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.taking_photo_success);
        }
        shutterButton.setEnabled(true);
    }

    /**
     * On success it flips recording locally rather than reading the new state from the reply, then
     * swaps the icon and starts or clears the chronometer.
     */
    private void handleRecordResponse(String result) {
        if (result == null || result.equals("709\n???\n")) {
            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.record_fail);
            shutterButton.setEnabled(true);
        } else {
            recording = !recording;
            shutterButton.setEnabled(true);
            if (recording) {
                ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.start_record);
                shutterButton.setImageResource(R.drawable.icon_pause_video);
            } else {
                ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.stop_record);
                shutterButton.setImageResource(R.drawable.icon_shotting_video);
            }

            if (recordChronometer != null) {
                if (recording) {
                    recordChronometer.setBase(SystemClock.elapsedRealtime());
                    recordChronometer.start();
                } else {
                    recordChronometer.stop();
                    recordChronometer.setText("00:00:00");
                    recordChronometer.setBase(SystemClock.elapsedRealtime());
                }
            }
        }
    }

    /**
     * Parses the level, clamps it to 0..100 and picks an icon band; for example, 35 shows
     * ic_battery_40 and "35%". A missing or non-numeric value throws NumberFormatException, which
     * is caught and leaves the level at 0.
     */
    private void handleBatteryResponse(String result) {
        AppLog.debug(TAG, "handleBatteryResult:\n" + result);
        Map<String, String> camera = HelmetCommands.parse(result);
        int batteryLevel = 0;
        if (camera == null || camera.keySet().isEmpty()) {
            batteryIcon.setImageResource(R.drawable.ic_battery_0);
        } else {
            try {
                batteryLevel = Integer.valueOf(camera.get(getString(R.string.Camera_Battery_Level)));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (batteryLevel < 0) {
                batteryLevel = 0;
            }
            if (batteryLevel > 100) {
                batteryLevel = 100;
            }
            if (batteryLevel <= 0) {
                batteryIcon.setImageResource(R.drawable.ic_battery_0);
            } else if (batteryLevel <= 10) {
                batteryIcon.setImageResource(R.drawable.ic_battery_10);
            } else if (batteryLevel <= 20) {
                batteryIcon.setImageResource(R.drawable.ic_battery_20);
            } else if (batteryLevel <= 40) {
                batteryIcon.setImageResource(R.drawable.ic_battery_40);
            } else if (batteryLevel <= 60) {
                batteryIcon.setImageResource(R.drawable.ic_battery_60);
            } else if (batteryLevel < 100) {
                batteryIcon.setImageResource(R.drawable.ic_battery_80);
            } else if (batteryLevel >= 100) {
                batteryIcon.setImageResource(R.drawable.ic_battery_100);
            }
        }
        batteryText.setText(batteryLevel + "%");
    }

    /**
     * EventBus subscriber for Wi-Fi changes, ignored while the fragment has no context. It keeps
     * cameraHost only while connected to NetworkUtil.helmetAddress and otherwise sets it to empty,
     * showing the warning toast only while the fragment is visible.
     */
    @Subscribe
    public void updateWifiState(WiFiBroadcastReceiver.WifiConnectionEvent event) {
        if (getContext() == null) {
            return;
        }
        if (event != null && event.isConnected() &&
                NetworkUtil.helmetAddress.equals(event.getAddress())) {
            cameraHost = event.getAddress();
        } else {
            cameraHost = "";
            if (isVisible()) {
                ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
            }
        }
    }

    /**
     * Supplies the video and photo labels. The label TextView is both added to the pager and
     * returned as the page key, which isViewFromObject compares by identity.
     */
    public class ModePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflate = LayoutInflater.from(container.getContext());
            View view = inflate.inflate(R.layout.camera_preview_item, null);
            TextView t = (TextView) view.findViewById(R.id.cameraOption);
            if (position == 0) {
                t.setText(R.string.record_video);
            } else if (position == 1) {
                t.setText(R.string.take_photo);
            }
            container.addView(t);
            return t;
        }
    }

    /**
     * pageChangeStarted is set on the first scroll callback and is never cleared, so the icon and
     * chronometer update in onPageScrolled runs once. Later mode changes go through
     * onPageSelected.
     */
    public class ModePageChangeListener implements ViewPager.OnPageChangeListener {

        boolean pageChangeStarted = false;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (viewPagerContainer != null) {
                // Invalidates the container on each scroll callback.
                viewPagerContainer.invalidate();
            }
            if (!pageChangeStarted) {
                pageChangeStarted = true;
                TextView tv = (TextView) viewPager.getChildAt(position);
                if (tv != null) {
                    tv.setTextColor(getResources().getColor(R.color.camera_scroll_color));
                }

                if (position == 0) {
                    if (recording) {
                        shutterButton.setImageResource(R.drawable.icon_pause_video);
                    } else {
                        shutterButton.setImageResource(R.drawable.icon_shotting_video);
                    }
                    recordChronometer.setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    shutterButton.setImageResource(R.drawable.icon_shotting_photo);
                    recordChronometer.setVisibility(View.GONE);
                }

            }
        }

        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                showVideoTab();
            } else if (position == 1) {
                showPhotoTab();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
