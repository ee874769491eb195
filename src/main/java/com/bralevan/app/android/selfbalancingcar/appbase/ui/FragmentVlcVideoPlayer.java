/*
 * Plays one video file from a helmet over HTTP and manages it: playback runs in a bound
 * MediaPlayerService that draws into this fragment's SurfaceView. Tapping play binds the service;
 * onServiceConnected registers mediaEventListener and attaches the surface with a URL built from
 * wifiHost and the file id, and those events then drive the play button and the loading spinner.
 * PlayerHandler, a weak handler, runs the overlay hide timeout, a once-per-second progress refresh
 * and the info text hide. The more menu downloads the file through DownloadIntentService or
 * deletes it on the device with an HTTP request run on an RxJava io thread. Wi-Fi changes arrive
 * over EventBus and rewrite wifiHost, which every URL builder here reads.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.DownloadIntentService;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.MediaPlayerService;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.WiFiBroadcastReceiver;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.entity.HelmetFile;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

import org.videolan.libvlc.IVideoPlayer;
import org.videolan.vlc.VLCUtil;
import org.videolan.vlc.WeakHandler;
import org.videolan.vlc.interfaces.IPlayerControl;
import org.videolan.vlc.interfaces.OnPlayerControlListener;
import org.videolan.vlc.widget.PlayerControlClassic;

import rx.schedulers.Schedulers;

import unnamed.ActionPopupWindow;
import unnamed.Analytics;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.ExternalStorage;
import unnamed.NetworkUtil;
import unnamed.OkHttpManager;
import unnamed.ToastUtils;
import org.greenrobot.eventbus.Subscribe;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import android.support.annotation.Nullable;
import rx.subscriptions.CompositeSubscription;
import org.greenrobot.eventbus.EventBus;

/**
 * attachSurface receives this object as the IVideoPlayer, so setSurfaceSize is how video geometry
 * reaches the fragment.
 */
public class FragmentVlcVideoPlayer extends Fragment implements IVideoPlayer {

	/**
	 * Milliseconds the overlay stays up after the last interaction before MSG_HIDE_OVERLAY hides
	 * it.
	 */
	private static final int OVERLAY_TIMEOUT = 4000;
	/**
	 * One hour, used while the seek bar is being dragged so the overlay does not hide mid-drag.
	 */
	private static final int OVERLAY_LONG_TIMEOUT = 60 * 60 * 1000;

	/**
	 * Message codes handled by PlayerHandler; onDestroy removes all four so no queued message
	 * outlives the fragment.
	 */
	private static final int MSG_HIDE_OVERLAY = 1;
	private static final int MSG_UPDATE_PROGRESS = 2;
	private static final int MSG_UPDATE_SURFACES = 3;
	private static final int MSG_HIDE_INFO = 4;

	public static final String TAG = "FragmentVlcVideoPlayer";

	private static final String PAGE_INDEX_KEY = "page_index";
	private static final String HELMET_FILE_KEY = "helmet_file";

	// size of the video
	private int videoHeight;
	/**
	 * Visible video size from the last accepted setSurfaceSize; changeSurfaceSize divides by
	 * these.
	 */
	private int videoWidth;
	// aspect_ratio
	private int pixelAspectNum;
	/**
	 * Sample aspect ratio as numerator and denominator; 1:1 means square pixels.
	 */
	private int pixelAspectDen;

	/**
	 * Created in onCreate and holds the delete request; onDestroy unsubscribes it and sets it to
	 * null.
	 */
	private CompositeSubscription subscriptions;

	/** Overlay */
	private View topPanel;
	private View mask;

	/**
	 * Surface buffer size, kept so onConfigurationChanged can replay the last setSurfaceSize.
	 */
	private int surfaceHeight;
	private int surfaceWidth;

	/**
	 * Guards showOverlay and hideOverlay so views and fade animations change only on a real
	 * transition; it also gates the progress loop.
	 */
	private boolean overlayVisible;
	/**
	 * Set on the first onPlaying; until then onStopped leaves the play button hidden.
	 */
	private boolean hasPlayed;
	private String pageIndex;
	/**
	 * When either ended or stopRequested is true, the play button replays through the bound
	 * service instead of binding; unbindPlaybackService clears both.
	 */
	private boolean ended;
	private boolean stopRequested;
	/**
	 * Set by play/pause; while true, a stalled position does not bring the spinner back.
	 */
	private boolean paused;
	/**
	 * True while the user drags the seek bar; isProgressUpdating then stops the refresh loop.
	 */
	private boolean seeking;

	private ProgressBar progressBar;

	private HelmetFile helmetFile;

	private SurfaceView surfaceView;

	private FrameLayout surfaceFrame;

	private SurfaceHolder surfaceHolder;
	private ImageButton playButton;

	private View overlayHeader;
	private View progressOverlay;
	private View optionOverlay;

	private TextView titleText;
	private TextView timeText;
	private TextView lengthText;
	private TextView infoText;
	private IPlayerControl playerControl;
	private SeekBar seekBar;
	private View interfaceOverlay;
	private ImageButton audioButton;
	private ImageButton sizeButton;

	/**
	 * Position seen by the previous updateProgress; an unchanged value is treated as a stall.
	 */
	private long lastPosition = 0;

	private static final int SCALE_BEST_FIT = 0;
	private static final int SCALE_FIT_HORIZONTAL = 1;
	private static final int SCALE_FIT_VERTICAL = 2;
	private static final int SCALE_FILL = 3;
	private static final int SCALE_16_9 = 4;
	private static final int SCALE_4_3 = 5;
	private static final int SCALE_ORIGINAL = 6;
	/**
	 * One of the SCALE_ constants; scaleClickListener cycles it and changeSurfaceSize reads it.
	 */
	private int scaleMode = SCALE_BEST_FIT;

	/**
	 * Gateway address used as the HTTP host; null or empty means no connection, and the play,
	 * download and delete paths all check for that.
	 */
	private String wifiHost;

	private MediaPlayerService mediaService;

	/**
	 * True only between onServiceConnected and unbind or disconnect; bindPlaybackService and
	 * unbindPlaybackService both check it.
	 */
	boolean serviceBound=false;
	/**
	 * Toggled by tapping either time label; makes lengthText show the remaining time with a "- "
	 * prefix.
	 */
	private boolean showRemainingTime=false;

	/**
	 * Registered with the service on connect and unregistered before unbind; its callbacks only
	 * touch the play button, spinner and seek bar.
	 */
	private MediaPlayerService.MediaEventListener mediaEventListener=new MediaPlayerService.MediaEventListener() {

		// Time of the last accepted onTimeChanged, used to throttle it.
		private long lastTimeUpdate;

		@Override
		public void onPlaying(Message msg) {
			hasPlayed = true;
			AppLog.debug(TAG, "---onMediaPlaying---");
			if(playButton!=null && playButton.getVisibility()==View.VISIBLE){
				playButton.setVisibility(View.GONE);
			}
		}

		@Override
		public void onVout(Message msg) {
			AppLog.debug(TAG,"---onMediaPlayerVout---");
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPaused(Message msg) {
			AppLog.debug(TAG,"---onMediaPaused- page "+pageIndex);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onStopped(Message msg) {
			AppLog.debug(TAG,"---onMediaStopped- page "+pageIndex);
			// A stop before playback ever started keeps the play button hidden.
			if(hasPlayed){
				playButton.setVisibility(View.VISIBLE);
			}
			progressBar.setProgress(0);
		}

		@Override
		public void onEndReached(Message msg) {
			AppLog.debug(TAG,"---onMediaEndReached- page "+pageIndex);
			// With ended set, the next play button tap or play/pause calls startPlayback, which
			// replays on the still-bound service instead of binding again.
			ended=true;
			playButton.setBackground(getResources().getDrawable(R.drawable.replay_drawable));
			playButton.setVisibility(View.VISIBLE);
			seekBar.setProgress(0);
			// Stops playback on the service without unbinding, so mediaService stays available for
			// the replay.
			if (mediaService != null) mediaService.stopPlayback(false);
		}

		@Override
		public void onError(Message msg) {
			AppLog.debug(TAG,"---onMediaEncounteredError- page "+pageIndex);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onTimeChanged(Message msg) {
			// hide the loading indicator at most once per second
			if(System.currentTimeMillis()-lastTimeUpdate>1000) {
				// The timestamp moves only when the check passes: callbacks 300 ms apart are acted
				// on about once per second, callbacks 1200 ms apart every time.
				lastTimeUpdate=System.currentTimeMillis();
				if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Added to surfaceHolder in initViews; keeps the service attached to whichever Surface is
	 * currently valid.
	 */
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			AppLog.debug(TAG,"---surfaceCreated-- page "+pageIndex);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
								   int height) {
			AppLog.debug(TAG,"---surfaceChanged- page "+pageIndex);

			// Only logs the format; nothing below depends on it.
			if (format == PixelFormat.RGBX_8888)
				AppLog.debug(TAG,"Pixel format is RGBX_8888 page "+pageIndex);
			else if (format == PixelFormat.RGB_565)
				AppLog.debug(TAG,"Pixel format is RGB_565 page "+pageIndex);
			else if (format == ImageFormat.YV12)
				AppLog.debug(TAG,"Pixel format is YV12 page "+pageIndex);
			else
				AppLog.debug(TAG,"Pixel format is other/unknown page "+pageIndex);

			// Every surface change re-attaches the new Surface. Before the service connects,
			// onServiceConnected does the attaching. Without a host (Wi-Fi lost) no URL is passed,
			// and the service starts nothing.
			if (mediaService != null) {
				mediaService.attachSurface(holder.getSurface(),FragmentVlcVideoPlayer.this,TextUtils.isEmpty(wifiHost) ? null : getMediaUrl());
				AppLog.debug(TAG,"---attachSurface-- page "+pageIndex);
			}

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			AppLog.debug(TAG,"---surfaceDestroyed-- page "+pageIndex);
			// The Surface is no longer usable once this callback returns, so it is detached while
			// the service is still bound.
			if (mediaService != null) {
				mediaService.detachSurface();
				AppLog.debug(TAG,"---detachSurface- -page "+pageIndex);
			}
		}
	};



	/**
	 * Binds the fragment to MediaPlayerService; mediaService is non-null only while connected.
	 */
	private ServiceConnection serviceConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AppLog.debug(TAG,"---onServiceConnected- -page "+pageIndex);
			serviceBound=true;
			mediaService=((MediaPlayerService.LocalBinder)service).getService();
			AppLog.debug(TAG,"---registerMediaEventListener- -page "+pageIndex);
			// Registered before attachSurface, which can start the URL, so events from the start
			// of playback reach the listener.
			mediaService.registerMediaEventListener(mediaEventListener);
			mediaService.attachSurface(surfaceHolder.getSurface(),FragmentVlcVideoPlayer.this,TextUtils.isEmpty(wifiHost) ? null : getMediaUrl());
			// Forces the frame to be laid out again now that the service drives the surface.
			surfaceFrame.requestLayout();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing mediaService turns every null-guarded call in this class into a no-op.
			serviceBound=false;
			mediaService=null;
			AppLog.debug(TAG,"---onServiceDisconnected- page "+pageIndex);
		}
	};

	/**
	 * Arguments go into the Bundle so the fragment can be recreated by the system with the same
	 * page and file.
	 */
	public static FragmentVlcVideoPlayer newInstance(String pageIndex, HelmetFile helmetFile) {
		final FragmentVlcVideoPlayer videoPlayer = new FragmentVlcVideoPlayer();
		Bundle bundle = new Bundle();
		bundle.putString(PAGE_INDEX_KEY, pageIndex);
		bundle.putParcelable(HELMET_FILE_KEY, helmetFile);
		videoPlayer.setArguments(bundle);
		return videoPlayer;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subscribes updateWifiState to Wi-Fi events; onDestroy unregisters it.
		EventBus.getDefault().register(this);
		if (getArguments() != null) {
			helmetFile = getArguments().getParcelable(HELMET_FILE_KEY);
			pageIndex = getArguments().getString(PAGE_INDEX_KEY);
		}
		// Host is taken only if Wi-Fi is connected now; otherwise it stays null until a connection
		// event arrives.
		if (NetworkUtil.isWifiConnected(getContext())) {
			wifiHost = NetworkUtil.getGatewayAddress(getContext());
		}
		subscriptions = new CompositeSubscription();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_vlc_video_player, container, false);
		initViews(root);
		return root;

	}

	/**
	 * Finds views, wires listeners and prepares the surface; runs from onCreateView, so onCreate
	 * has already read helmetFile.
	 */
	private void initViews(View rootView) {

		/* Overlay */
		topPanel=rootView.findViewById(R.id.topPanel);
		mask= rootView.findViewById(R.id.mask);
		surfaceFrame = (FrameLayout) rootView.findViewById(R.id.player_surface_frame);
		surfaceView = (SurfaceView) rootView.findViewById(R.id.player_surface);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		// The spinner stays hidden until play is tapped.
		progressBar.setVisibility(View.GONE);
		surfaceHolder = surfaceView.getHolder();


		if (VLCUtil.isGingerbreadOrLater()
				&& "".equals("YV12")) {
			surfaceHolder.setFormat(ImageFormat.YV12);
		} else if ("".equals("RV16"))
			surfaceHolder.setFormat(PixelFormat.RGB_565);
		else
			surfaceHolder.setFormat(PixelFormat.RGBX_8888);
		surfaceHolder.addCallback(surfaceCallback);
		// A fresh view starts in the not-ended state, so the first tap binds the service.
		ended=false;
		playButton = (ImageButton) rootView.findViewById(R.id.startPlay);

		playButton.setBackground(this.getResources().getDrawable(R.drawable.play_drawable));

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a host there is no URL to play, so the tap only shows a network error.
				if (AppUtils.isBlank(wifiHost)) {
					ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
					return;
				}
				mask.setVisibility(View.GONE);
				playButton.setVisibility(View.GONE);
				// First tap binds the service, which starts playback in onServiceConnected; later
				// taps after an end or replay call startPlayback.
				if (ended || stopRequested) {
					startPlayback();
				} else {
					// Reset so the first progress check compares against zero.
					lastPosition = 0;
					progressBar.setVisibility(View.VISIBLE);
					bindPlaybackService();
				}

			}
		});

		//overlay
		overlayHeader=rootView.findViewById(R.id.player_overlay_header);
		optionOverlay = rootView.findViewById(R.id.option_overlay);
		progressOverlay=rootView.findViewById(R.id.progress_overlay);
		interfaceOverlay = rootView.findViewById(R.id.interface_overlay);

		//header
		View backButton=rootView.findViewById(R.id.action_bar_button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		View more=rootView.findViewById(R.id.action_bar_button_more);
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMoreMenu(v);
			}
		});
		titleText=(TextView)rootView.findViewById(R.id.player_overlay_title);
		TextView actionBarTitle = (TextView) rootView.findViewById(R.id.action_bar_title);
		if (helmetFile != null && !TextUtils.isEmpty(helmetFile.getId())) {
			// Shows only the last path segment of the id: "/a/b/clip.mp4" becomes "clip.mp4"; an
			// id without "/" gives lastIndexOf -1 and so the whole id.
			actionBarTitle.setText(helmetFile.getId().substring(helmetFile.getId().lastIndexOf("/") + 1));
			titleText.setText(helmetFile.getId().substring(helmetFile.getId().lastIndexOf("/") + 1));
		}
		timeText = (TextView) rootView.findViewById(R.id.player_overlay_time);
		timeText.setOnClickListener(remainingTimeClickListener);

		lengthText = (TextView) rootView.findViewById(R.id.player_overlay_length);
		lengthText.setOnClickListener(remainingTimeClickListener);

		infoText = (TextView) rootView.findViewById(R.id.player_overlay_info);
		// The control is built in code and added into the player_control frame; its callbacks go
		// to playerControlListener.
		playerControl = new PlayerControlClassic(getContext());
		playerControl.setOnPlayerControlListener(playerControlListener);

		FrameLayout controlWrapper = (FrameLayout) rootView.findViewById(R.id.player_control);
		controlWrapper.addView((View) playerControl);

		//interface
		audioButton=(ImageButton)rootView.findViewById(R.id.player_overlay_audio);
		//hide
		audioButton.setVisibility(View.GONE);
		sizeButton =(ImageButton)rootView.findViewById(R.id.player_overlay_size);
		sizeButton.setOnClickListener(scaleClickListener);
		seekBar=(SeekBar)rootView.findViewById(R.id.player_overlay_seekbar);
		seekBar.setOnSeekBarChangeListener(seekBarListener);

		// Any touch on the panel restarts the 4 s overlay timeout; returning false lets the touch
		// carry on to other handlers.
		topPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				resetOverlayTimeout();
				return false;
			}
		});
	}

	/**
	 * Can run before the views exist, hence the null checks. Every visibility change resets the
	 * button and seek bar; losing visibility unbinds the service, which stops event delivery and
	 * clears ended and stopRequested.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (playButton != null && getContext() != null) {
			playButton.setVisibility(View.VISIBLE);
			playButton.setBackground(getResources().getDrawable(R.drawable.play_drawable));
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		if (isVisibleToUser) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		} else {
			unbindPlaybackService();
			AppLog.debug(TAG, "stop  play page:" + pageIndex);
		}
	}

	@Override
	public void onStart() {
		super.onStart();


	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the screen awake only between onResume and onStop.
		surfaceView.setKeepScreenOn(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		surfaceView.setKeepScreenOn(false);
		AppLog.debug(TAG,"---onStop page "+pageIndex);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		unbindPlaybackService();
		// Pending overlay, progress and info messages are dropped so none runs against a destroyed
		// fragment.
		handler.removeMessages(MSG_HIDE_OVERLAY);
		handler.removeMessages(MSG_UPDATE_PROGRESS);
		handler.removeMessages(MSG_UPDATE_SURFACES);
		handler.removeMessages(MSG_HIDE_INFO);
		AppLog.debug(TAG,"---onDestroy page "+pageIndex);
		if (subscriptions != null) {
			subscriptions.unsubscribe();
			subscriptions = null;
		}
	}


	/**
	 * BIND_AUTO_CREATE creates the service if needed; mediaService is set only later in
	 * onServiceConnected, so callers cannot use it right after this returns.
	 */
	private void bindPlaybackService(){
		if(!serviceBound){
			Intent intent=new Intent(getContext(), MediaPlayerService.class);
			getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * The listener is removed before unbinding, so no callbacks arrive afterwards. ended and
	 * stopRequested are cleared so the next tap binds again. The serviceBound guard makes repeated
	 * calls from setUserVisibleHint and onDestroy harmless.
	 */
	private void unbindPlaybackService() {
		if (serviceBound) {
			AppLog.debug(TAG, "unBindService");
			mediaService.unregisterMediaEventListener(mediaEventListener);
			AppLog.debug(TAG, "unregisterMediaEventListener");
			getContext().unbindService(serviceConnection);
			mediaService = null;
			serviceBound = false;
			ended = false;
			stopRequested = false;
		}
	}

	/**
	 * Works only while bound; replay restarts the stream, and stopRequested stays true so later
	 * play button taps replay again rather than bind.
	 */
	private void startPlayback() {
		if (serviceBound &&mediaService!=null) {
			mediaService.replay();
			ended = false;
			progressBar.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			lastPosition=0;
			stopRequested = true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Replays the last geometry so the layout follows the new orientation; before any video
		// size arrives the values are zero and setSurfaceSize returns at once.
		setSurfaceSize(surfaceWidth, surfaceHeight, videoWidth, videoHeight,
				pixelAspectNum, pixelAspectDen);
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Stores the geometry, then progressBar.post runs the resize on the UI thread, whichever
	 * thread called this.
	 */
	@Override
	public void setSurfaceSize(int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
		// A zero width or height is ignored, keeping the previous geometry.
		if (width * height == 0)
			return;

		// Save surface size
		surfaceWidth = width;
		surfaceHeight = height;

		// Save video size
		videoWidth = visibleWidth;
		videoHeight = visibleHeight;

		// Save aspect ratio
		pixelAspectNum = sarNum;
		pixelAspectDen = sarDen;
		progressBar.post(new Runnable() {
			@Override
			public void run() {
				changeSurfaceSize();
			}
		});

	}


	/**
	 * Fits the video into the top panel by scaleMode. Example: panel 1920x1200 (ratio 1.6) and
	 * video 1280x720 with square pixels (ratio about 1.778); best fit gives height 1920/1.778 =
	 * 1080, so the frame is 1920x1080.
	 */
	private void changeSurfaceSize() {
		AppLog.debug(TAG,"---changeSurfaceSize-- page "+pageIndex);
		if(getView()==null){
			return;
		}
		int parentWidth = getView().findViewById(R.id.topPanel).getMeasuredWidth();
		int parentHeight = getView().findViewById(R.id.topPanel).getMeasuredHeight();

		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Swaps the measured sides when they contradict the orientation, for example when measured
		// before the layout has followed a rotation.
		if ((parentWidth > parentHeight && isPortrait)
				|| (parentWidth < parentHeight && !isPortrait)) {
			int w = parentHeight;
			parentHeight = parentWidth;
			parentWidth = w;
		}

		// Prevents division by zero in the ratios and layout sizes below.
		if (parentWidth * parentHeight == 0 || surfaceWidth * surfaceHeight == 0) {
			AppLog.debug(TAG, "Invalid surface size page "+pageIndex);
			return;
		}

		// compute the aspect ratio
		double videoAr, aspectRatio, visibleWidth;
		// Non-square pixels widen the picture: a 720x576 video with 4:3 sample ratio has visible
		// width 960 and display ratio 960/576 = 1.667.
		double sampleAr = (double) pixelAspectNum / pixelAspectDen;

		if (sampleAr == 1.0) {
			visibleWidth = videoWidth;
			videoAr = (double) videoWidth / videoHeight;
		} else {
			visibleWidth = sampleAr * videoWidth;
			videoAr = visibleWidth / videoHeight;
		}
		aspectRatio = (double) parentWidth / parentHeight;

		// set display size
		switch (scaleMode) {
			case SCALE_BEST_FIT:
				// A panel narrower than the video fills the width and shrinks the height;
				// otherwise it fills the height and shrinks the width, so the whole picture stays
				// visible.
				if(aspectRatio < videoAr){
					parentHeight = (int) (parentWidth / videoAr);
				} else {
					parentWidth = (int) (parentHeight * videoAr);
				}
				break;
			case SCALE_FIT_HORIZONTAL:
				parentHeight = (int) (parentWidth / videoAr);
				break;
			case SCALE_FIT_VERTICAL:
				parentWidth = (int) (parentHeight * videoAr);
				break;
			// Keeps the panel size, stretching the picture to it.
			case SCALE_FILL:
				break;
			case SCALE_4_3:
				// Same fit as best fit but with a fixed 4:3 ratio: a 1920x1080 panel (1.778) gives
				// width 1080 × 4/3 = 1440.
				if(aspectRatio < 4.0 / 3)
					parentHeight = (int) (parentWidth / (4.0 / 3));
				else
					parentWidth = (int) (parentHeight * (4.0 / 3));
				break;
			case SCALE_16_9:
				if(aspectRatio < 16.0 / 9)
					parentHeight = (int) (parentWidth / (16.0 / 9));
				else
					parentWidth = (int) (parentHeight * (16.0 / 9));
				break;
			case SCALE_ORIGINAL:
				// Uses the video's own size regardless of the panel, so a larger video is cropped
				// by the frame.
				parentHeight = videoHeight;
				parentWidth = (int) visibleWidth;
				break;
		}



		// force surface buffer size
        surfaceHolder.setFixedSize(surfaceWidth, surfaceHeight);

		// set display size
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		// Scales the whole buffer so its video part spans the display box: buffer 1280x736, video
		// 1280x720 and box 1920x1080 give 1920x1104, the extra rows falling outside the frame.
		lp.width = surfaceWidth * parentWidth / videoWidth;
		lp.height = surfaceHeight * parentHeight / videoHeight;
		surfaceView.setLayoutParams(lp);

		// set frame size (crop if necessary)
		lp = surfaceFrame.getLayoutParams();
		// The frame takes the display box size and crops any part of the surface beyond it.
		lp.width = (parentWidth);
		lp.height = (parentHeight);
		surfaceFrame.setLayoutParams(lp);

        surfaceView.invalidate();


	}

	/**
	 * Shows text and schedules its hide after timeout ms, replacing any earlier hide.
	 */
	private void showInfo(String text, int timeout) {
		infoText.setVisibility(View.VISIBLE);
		infoText.setText(text);
		handler.removeMessages(MSG_HIDE_INFO);
		handler.sendEmptyMessageDelayed(MSG_HIDE_INFO, timeout);
	}

	/**
	 * Shows text with no hide scheduled; it stays until hideInfo runs, as when a seek drag ends.
	 */
	private void showInfo(final String text) {
		infoText.setVisibility(View.VISIBLE);
		infoText.setText(text);
		handler.removeMessages(MSG_HIDE_INFO);
	}

	private void hideInfo() {
		// A zero delay still goes through the handler, so the hide runs after the current message
		// finishes.
		scheduleInfoHide(0);
	}

	private void scheduleInfoHide(final int delay){
		handler.sendEmptyMessageDelayed(MSG_HIDE_INFO, delay);
	}

	private void resetOverlayTimeout() {
		showOverlay(OVERLAY_TIMEOUT);
	}


	/**
	 * Starts a progress refresh right away. A non-zero timeout replaces any pending hide; a zero
	 * timeout leaves the current schedule alone.
	 */
	private void showOverlay(int timeout) {
		handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
		if (!overlayVisible) {
			overlayVisible = true;
			overlayHeader.setVisibility(View.VISIBLE);
			optionOverlay.setVisibility(View.VISIBLE);
			interfaceOverlay.setVisibility(View.VISIBLE);
			progressOverlay.setVisibility(View.VISIBLE);
		}
		Message msg = handler.obtainMessage(MSG_HIDE_OVERLAY);
		if (timeout != 0) {
			handler.removeMessages(MSG_HIDE_OVERLAY);
			handler.sendMessageDelayed(msg, timeout);
		}
		updatePlayState();
	}

	private void updatePlayState(){
		if (mediaService != null) {
			// Syncs the play/pause control with the service's actual state each time the overlay
			// is shown.
			playerControl.setState(mediaService.isPlaying());
		}
	}

	/**
	 * Removing MSG_UPDATE_PROGRESS ends the refresh loop; user-driven hides skip the fade
	 * animation.
	 */
	private void hideOverlay(boolean fromUser) {
		if (overlayVisible) {
			handler.removeMessages(MSG_UPDATE_PROGRESS);

			AppLog.debug(TAG, "remove View!");
			if (!fromUser) {
				overlayHeader.startAnimation(AnimationUtils.loadAnimation(
						getContext(), android.R.anim.fade_out));
				optionOverlay.startAnimation(AnimationUtils.loadAnimation(
						getContext(), android.R.anim.fade_out));
				progressOverlay.startAnimation(AnimationUtils.loadAnimation(
						getContext(), android.R.anim.fade_out));
				interfaceOverlay.startAnimation(AnimationUtils.loadAnimation(
						getContext(), android.R.anim.fade_out));
			}

			overlayHeader.setVisibility(View.INVISIBLE);
			optionOverlay.setVisibility(View.INVISIBLE);

			progressOverlay.setVisibility(View.INVISIBLE);
			interfaceOverlay.setVisibility(View.INVISIBLE);

			overlayVisible = false;
		}
	}



	/**
	 * Reads position and length in ms from the service and pushes them to the seek bar and labels;
	 * returns the position, 0 without a service, for PlayerHandler's scheduling.
	 */
	private long updateProgress() {
		long time;
		if (mediaService==null) {
			time=0;
		} else {
			time = mediaService.getTime();
			long length = mediaService.getLength();
           // Seeking is enabled only when the length is positive.
           playerControl.setSeekable(length>0);
			// Seek bar units are milliseconds cast to int, which holds up to about 24.8 days.
			seekBar.setMax((int) length);
			seekBar.setProgress((int)time);
			if (time >= 0) {
				timeText.setText(VLCUtil.millisToString(time));
			}
			if (length >= 0) {
				// With length 90000 and time 30000, remaining mode shows "- " plus the text for
				// 60000.
				lengthText.setText((showRemainingTime && length>0)?"- "+VLCUtil.millisToString(length-time):VLCUtil.millisToString(length));
			}

			// A position equal to the last one counts as a stall and brings the spinner back,
			// unless paused; reaching time == length counts as progress, so the spinner stays off
			// at the end.
			if (lastPosition != time || time==length) {
				if(progressBar.getVisibility() == View.VISIBLE){
					progressBar.setVisibility(View.GONE);
				}
				lastPosition=time;
			} else if (progressBar.getVisibility() == View.GONE && !paused) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		return time;
	}

	private boolean isProgressUpdating() {
		// The loop keeps rescheduling only while not seeking, the overlay is shown and the service
		// reports playing.
		return !seeking && overlayVisible && mediaService != null && mediaService.isPlaying();
	}

	/**
	 * handle changes of the seekbar (manually)
	 */
	private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// The long timeout keeps the overlay up for the whole drag.
			seeking = true;
			showOverlay(OVERLAY_LONG_TIMEOUT);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			seeking = false;
			resetOverlayTimeout();
			hideInfo();
		}

		@Override
		public void onProgressChanged(SeekBar seekbar, int progress,
									  boolean fromUser) {
			// fromUser filters out the setProgress calls made by updateProgress, which would
			// otherwise seek to the current position.
			if (fromUser && mediaService != null) {
				mediaService.setTime(progress);
				updateProgress();
				timeText.setText(VLCUtil.millisToString(progress));
				// Shown without a timeout; onStopTrackingTouch hides it.
				showInfo(VLCUtil.millisToString(progress));
			}
		}

	};

	private final OnPlayerControlListener playerControlListener=new OnPlayerControlListener() {
		@Override
		public void onPlayPause() {
			// After the end is reached, play/pause replays instead of resuming.
			if (!ended) {
				if (mediaService != null) {
					if (mediaService.isPlaying()) {
						mediaService.pause();
						paused = true;
						// The spinner is hidden on pause so a stalled position is not shown as
						// buffering.
						if (progressBar.getVisibility() == View.VISIBLE) {
							progressBar.setVisibility(View.GONE);
						}
					} else {
						mediaService.resume();
						paused = false;
					}
				}
			} else {
				startPlayback();
			}
			resetOverlayTimeout();
		}

		@Override
		public void onSeek(int delta) {
			if (mediaService != null) {
				// No seeking when the length is unknown or zero; delta is in ms, and a result
				// below zero is set to 0, so at 3000 a delta of -10000 seeks to 0.
				if (mediaService.getLength() <= 0) return;
				long position = mediaService.getTime() + delta;
				if (position < 0) position = 0;
				mediaService.setTime(position);
			}
			resetOverlayTimeout();
		}

		@Override
		public void onSeekTo(long target) {
			// Jumps to an absolute position in ms, with the same length check as onSeek.
			if(mediaService == null || mediaService.getLength() <= 0) return;
			mediaService.setTime(target);
			timeText.setText(VLCUtil.millisToString(target));
		}

		@Override
		public void onShowInfo(String msg) {
            // A null message means the control has finished showing info, so it is hidden and the
            // overlay timeout restarts.
            if(msg!=null) showInfo(msg);
            else {
                hideInfo();
                resetOverlayTimeout();
            }
		}

	};

	private final View.OnClickListener remainingTimeClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The label text changes on the next updateProgress, which resetOverlayTimeout
			// triggers.
			showRemainingTime=!showRemainingTime;
			resetOverlayTimeout();
		}
	};

	private final View.OnClickListener scaleClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cycles best fit, fit horizontal, fit vertical, fill, 16:9, 4:3, original, then back
			// to best fit.
			switch (scaleMode) {
				case SCALE_BEST_FIT:
					scaleMode = SCALE_FIT_HORIZONTAL;
					break;
				case SCALE_FIT_HORIZONTAL:
					scaleMode = SCALE_FIT_VERTICAL;
					break;
				case SCALE_FIT_VERTICAL:
					scaleMode = SCALE_FILL;
					break;
				case SCALE_FILL:
					scaleMode = SCALE_16_9;
					break;
				case SCALE_4_3:
					scaleMode = SCALE_ORIGINAL;
					break;
				case SCALE_16_9:
					scaleMode = SCALE_4_3;
					break;
				case SCALE_ORIGINAL:
					scaleMode = SCALE_BEST_FIT;
					break;
			}
			// Resizes at once with the new mode, then names it in a 1 s info label.
			changeSurfaceSize();

			switch (scaleMode) {
				case SCALE_BEST_FIT:
					showInfo(getString(R.string.surface_best_fit), 1000);
					break;
				case SCALE_FIT_HORIZONTAL:
					showInfo(getString(R.string.surface_fit_horizontal), 1000);
					break;
				case SCALE_FIT_VERTICAL:
					showInfo(getString(R.string.surface_fit_vertical),1000);
					break;
				case SCALE_FILL:
					showInfo(getString(R.string.surface_fill), 1000);
					break;
				case SCALE_16_9:
					showInfo(getString(R.string.surface_16_9), 1000);
					break;
				case SCALE_4_3:
					showInfo(getString(R.string.surface_4_3), 1000);
					break;
				case SCALE_ORIGINAL:
					showInfo(getString(R.string.surface_original),1000);
					break;
			}
			resetOverlayTimeout();
		}
	};

	/**
	 * getOwner returns null once the fragment is gone, and the message is then dropped.
	 */
	static class PlayerHandler
			extends WeakHandler<FragmentVlcVideoPlayer> {
		public PlayerHandler(FragmentVlcVideoPlayer owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentVlcVideoPlayer player = getOwner();
			if (player == null)
				return;

			switch (msg.what) {
				case MSG_HIDE_OVERLAY:
					player.hideOverlay(false);
					break;
				case MSG_UPDATE_PROGRESS: {
					long time= player.updateProgress();
					if (player.isProgressUpdating()) {
						msg = obtainMessage(MSG_UPDATE_PROGRESS);
						// Aligns the next refresh to the next whole second of playback: at time
						// 12340 the delay is 1000 - 340 = 660 ms.
						sendMessageDelayed(msg, 1000 - (time % 1000));
					}
				}
				break;
				case MSG_UPDATE_SURFACES:
					player.changeSurfaceSize();
					break;
				case MSG_HIDE_INFO:
					player.hideInfoView();
					break;
			}
		}
	}


	private void hideInfoView() {
		// Fades out only if the text is showing, then hides it in any case.
		if(infoText.getVisibility()==View.VISIBLE){
			infoText.startAnimation(AnimationUtils
						.loadAnimation(getContext(), android.R.anim.fade_out));
		}
		infoText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Every delayed message in this class goes through this handler.
	 */
	private Handler handler=new PlayerHandler(this);



	/**
	 * Runs for each Wi-Fi event while registered; a lost or addressless connection sets wifiHost
	 * to empty, which makes play, download and delete stop early. The toast shows only when this
	 * fragment is visible.
	 */
	@Subscribe
	public void updateWifiState(WiFiBroadcastReceiver.WifiConnectionEvent event) {
		if (getContext() != null) {
			if (event != null && event.isConnected() && !TextUtils.isEmpty(event.getAddress())) {
				wifiHost = event.getAddress();
			} else {
				wifiHost = "";
				if(isVisible()){
					ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
				}

			}
		}
	}


	private String getMediaUrl() {
		// Throws when any part is missing; surface callers pass null instead of calling this when
		// wifiHost is empty.
		if (helmetFile == null || TextUtils.isEmpty(helmetFile.getId()) ||TextUtils.isEmpty(wifiHost)) {
			throw new NullPointerException("video url is null");
		}
		String url = "http://" + wifiHost + helmetFile.getId();

		AppLog.debug(TAG, "url:" + url);
		return url;
	}

	private void showMoreMenu(View v) {

		final ActionPopupWindow popupMenu = new ActionPopupWindow(v.getContext(), new ActionPopupWindow.MenuAdapter());

		popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Item 0 downloads and item 1 deletes; any other position leaves the menu open.
				if (position == 0) {
					downloadFile();
					popupMenu.dismiss();
				} else if (position == 1) {
					confirmDelete();
					popupMenu.dismiss();
				}
			}
		});
		popupMenu.showAsDropDown(v);
	}


	/**
	 * Downloads into the app directory under the last path segment of the id. An existing local
	 * file asks first, and confirming deletes it before downloading. Exceptions, such as from
	 * creating the directory, are printed and otherwise ignored.
	 */
	private void downloadFile() {
		if (helmetFile == null || TextUtils.isEmpty(helmetFile.getId()) || TextUtils.isEmpty(wifiHost)) {
			ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
			return;
		}
		try {
			final String url = "http://" + wifiHost + helmetFile.getId();
			final String fileName = helmetFile.getId().substring(helmetFile.getId().lastIndexOf("/") + 1);
			final File dir = ExternalStorage.getOrCreateDirectory(ExternalStorage.APP_DIR);
			final File downloadFile = new File(dir, fileName);
			if (downloadFile.exists()) {
				DialogHelmet.ButtonListener listener = new DialogHelmet.ButtonListener() {
					@Override
					public void onConfirmClick(Dialog dialog, View v) {
						downloadFile.delete();
						startDownload(url, fileName);
						dialog.dismiss();
					}

					@Override
					public void onCancelClick(Dialog dialog, View v) {
						dialog.dismiss();
					}
				};
				DialogHelmet dialog = DialogHelmet.newInstance(getString(R.string.warning), getString(R.string.download_warning_file), listener);
				dialog.show(getChildFragmentManager(),"DialogHelmet");
			} else {
				startDownload(url, fileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands the download to DownloadIntentService as a started service, so it is not tied to this
	 * fragment's lifetime.
	 */
	private void startDownload(String url, String fileName) {
		Intent intent = new Intent(getContext(), DownloadIntentService.class);
		intent.setAction(DownloadIntentService.ACTION_DOWNLOAD);
		intent.putExtra(DownloadIntentService.EXTRA_URL, url);
		intent.putExtra(DownloadIntentService.EXTRA_FILE_NAME, fileName);
		getContext().startService(intent);
	}

	/**
	 * Deletes only after the user confirms in the dialog.
	 */
	private void confirmDelete() {
		DialogHelmet.ButtonListener listener = new DialogHelmet.ButtonListener() {
			@Override
			public void onConfirmClick(Dialog dialog, View v) {
				deleteRemoteFile();
				dialog.dismiss();
			}

			@Override
			public void onCancelClick(Dialog dialog, View v) {
				dialog.dismiss();
			}
		};
		DialogHelmet dialog = DialogHelmet.newInstance(getString(R.string.warning), getString(R.string.delete_warning_file), listener);
		dialog.show(getChildFragmentManager(),"DialogHelmet");
	}


	/**
	 * Stops playback and shows the spinner, then asks the device to delete the file. The id goes
	 * into the query with "/" replaced by "$": "/a/b.mp4" becomes "$a$b.mp4". The request runs on
	 * the io scheduler and the result is handled on the main thread.
	 */
	private void deleteRemoteFile() {
		if (helmetFile == null || TextUtils.isEmpty(helmetFile.getId()) ||TextUtils.isEmpty(wifiHost)) {
			return;
		}
		if(progressBar!=null&&progressBar.getVisibility()==View.GONE){
			progressBar.setVisibility(View.VISIBLE);
		}
		if(mediaService!=null){
			mediaService.stopPlayback(true);
		}
		final String url = "http://" + wifiHost + "/cgi-bin/Config.cgi?action=del&property=" + helmetFile.getId().replace("/", "$");
		Observable.OnSubscribe<String> onSubscribe = new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> subscriber) {
				try {
					// An IOException becomes onError; the response string goes to onResponse.
					String response = OkHttpManager.getInstance().fetchString(url);
					subscriber.onNext(response);
					subscriber.onCompleted();
				} catch (IOException e) {
					subscriber.onError(e);
				}
			}
		};
		Subscription subscription = Observable.create(onSubscribe).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
			@Override
			public void onNext(String s) {
				onResponse(s);
			}

			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
				// Timeouts get their own message; every other error shows the network error.
				if (e instanceof SocketTimeoutException) {
					ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.timeout);
				} else {
					ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
				}
				if(FragmentVlcVideoPlayer.this.progressBar!=null && progressBar.getVisibility()==View.VISIBLE){
					progressBar.setVisibility(View.GONE);
				}

			}

			private void onResponse(String response) {
				AppLog.debug("FragmentVlcVideoPlayer","response:" +response);
				if(FragmentVlcVideoPlayer.this.progressBar!=null && progressBar.getVisibility()==View.VISIBLE){
					progressBar.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(response)) {
					// Any response containing "OK" counts as success; pageIndex is then posted on
					// EventBus to whatever subscribes to String events.
					if (response.indexOf("OK") >= 0) {
						ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.delete_ok);
						EventBus.getDefault().post(pageIndex);
					} else {
						ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.delete_no);

					}
				} else {
					ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.request_failed);
				}
			}
		});
		// Kept in subscriptions, which onDestroy unsubscribes and then drops.
		subscriptions.add(subscription);
		// Recorded when the request is issued, whatever its outcome.
		Analytics.trackEvent(ApplicationMain.getInstance().getApplicationContext(), "helmet_click_delete");
	}
}
