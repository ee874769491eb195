/*
 * Shows a Wi-Fi camera's current settings and lets the user change them. Two loads run at once and
 * either may finish first: loadCameraMenu parses the choice lists for each setting from a local
 * XML resource, and sendCommand with TYPE_MENU fetches the current values over HTTP from the
 * gateway address. The flags menuListLoaded and menuValuesLoaded decide what a row click does, and
 * showMenuValues runs again once the lists arrive so raw ids become readable names. Chosen
 * settings and Wi-Fi changes arrive as events on the default EventBus. All Rx work is gathered in
 * one CompositeSubscription that onDestroy ends.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.WiFiBroadcastReceiver;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.entity.CameraMenu;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.entity.CameraMenuItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import rx.schedulers.Schedulers;

import org.greenrobot.eventbus.Subscribe;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import org.greenrobot.eventbus.EventBus;
import unnamed.AppLog;
import unnamed.ErrorDialog;
import unnamed.HelmetXmlParser;
import unnamed.HelmetCommands;
import unnamed.NetworkUtil;
import unnamed.OkHttpManager;
import unnamed.ToastUtils;

public class FragmentCameraMenu extends Fragment {

	public static final String TAG = FragmentCameraMenu.class.getSimpleName();
	/**
	 * Request and setting type codes. sendCommand and handleResponse use them to route HTTP
	 * replies. They are also passed to DialogSingleChoiceCustom and matched again in
	 * updateCameraState against the "type" entry of an incoming event.
	 */
	private static final int TYPE_MENU = 0;
	private static final int TYPE_VIDEO_RES = 1;
	private static final int TYPE_IMAGE_RES = 2;
	private static final int TYPE_LOOP_VIDEO = 3;
	private static final int TYPE_WHITE_BALANCE = 4;
	private static final int TYPE_SYNC_TIME = 5;
	private static final int TYPE_PARKING = 6; // Parking mode
	private static final int TYPE_SENSOR_MODE = 7; // Sensor mode

	/**
	 * When true, the sensor mode, video resolution, image resolution and loop video rows show an
	 * error dialog instead of a choice dialog. White balance and sync time ignore this flag.
	 */
	public static final String EXTRA_RECORDING = "recording"; // 是否正在录制视频

	/**
	 * Starts as the gateway address from onCreateView and is replaced by updateWifiState. While it
	 * is empty, sendCommand and the sync time row only show a network error toast.
	 */
	private String cameraAddress;

	/**
	 * menuListLoaded and menuValuesLoaded mean "attempt finished", not "succeeded". Both error
	 * paths set them too, so a click after a failure shows response_empty instead of loading
	 * forever.
	 */
	private boolean recording, menuListLoaded, menuValuesLoaded;

	private View backButton, errorView, successView, dividerView;
	private View sensorModeLayout, videoResLayout, imageResLayout, loopVideoLayout, whiteBalanceLayout, syncTimeLayout,
			firmwareLayout;// 仪表菜单
	private TextView sensorModeValue, videoResValue, imageResValue, loopVideoValue, whiteBalanceValue, syncTimeValue,
			firmwareValue, sdcardUsageValue;// 仪表菜单值

	/**
	 * Maps setting keys, looked up through string resources, to raw ids as the camera reports
	 * them. handleMenuResponse replaces it with a new map. handleCameraMenus reads it to decide
	 * whether the values must be shown again.
	 */
	private Map<String, String> menuValues = new HashMap<String, String>();

	/**
	 * Choice lists filled by distributeMenuItems on the main thread. Click handlers and the
	 * get*Name lookups read them, matching each item id to a raw value without regard to case.
	 */
	ArrayList<CameraMenuItem> videoResItems = new ArrayList<CameraMenuItem>();
	ArrayList<CameraMenuItem> imageResItems = new ArrayList<CameraMenuItem>();
	ArrayList<CameraMenuItem> loopVideoItems = new ArrayList<CameraMenuItem>();
	ArrayList<CameraMenuItem> whiteBalanceItems = new ArrayList<CameraMenuItem>();
	ArrayList<CameraMenuItem> sensorModeItems = new ArrayList<CameraMenuItem>();

	/**
	 * Current raw ids, set from menuValues in showMenuValues and overwritten by updateCameraState.
	 * Click handlers use them to preselect the current choice.
	 */
	private String videoResolution, imageResolution, loopVideo, whiteBalance, firmwareVersion, parking, sensorMode;

	private CompositeSubscription subscriptions;

	/**
	 * Updated only through setUserVisibleHint. It limits the network error toast in
	 * updateWifiState to times when this page is shown to the user.
	 */
	private boolean userVisible;

	/**
	 * Created in onCreateView. sendCommand and its callbacks call it without a null check, so no
	 * request may be sent before the view is created.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Stores the recording state in the arguments bundle so onCreate can read it back, including
	 * after the system recreates the fragment.
	 */
	public static FragmentCameraMenu newInstance(boolean recording) {
		FragmentCameraMenu instance = new FragmentCameraMenu();

		Bundle args = new Bundle();
		args.putBoolean(EXTRA_RECORDING, recording);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before loadCameraMenu, which adds its subscription to it, and before EventBus
		// can deliver events.
		subscriptions = new CompositeSubscription();
		EventBus.getDefault().register(this);
		if (getArguments() != null) {
			recording = getArguments().getBoolean(EXTRA_RECORDING);
		}
		// Starts before any view exists. The callbacks fill the item lists and set flags, and touch
		// the views only once the values that onCreateView asks for are in.
		loadCameraMenu();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built before sendCommand below, which shows it at once.
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(getString(R.string.loading));
		View contentView = inflater.inflate(R.layout.fragment_camera_menu, container, false);
		bindViews(contentView);
		// Must be set before sendCommand, which checks it is not empty before sending.
		cameraAddress = NetworkUtil.getGatewayAddress(getContext());
		String url = HelmetCommands.buildMenuUrl(cameraAddress);
		// Fetches the current values. handleMenuResponse later fills the bound views, so bindViews
		// has to run first.
		sendCommand(url, TYPE_MENU);
		return contentView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		userVisible = isVisibleToUser;
	}

	/**
	 * Binds every view that the response handlers and event handlers write to, and installs the
	 * row click handlers. The setting rows share one pattern: check recording, check both load
	 * flags, then open a single-choice dialog.
	 */
	private void bindViews(View view) {
		backButton = view.findViewById(R.id.action_bar_button_back);
		errorView = view.findViewById(R.id.error);
		successView = view.findViewById(R.id.success);
		dividerView = view.findViewById(R.id.line);

		sensorModeLayout = view.findViewById(R.id.layout_sensor_mode);
		videoResLayout = view.findViewById(R.id.layout_video_resolution);
		imageResLayout = view.findViewById(R.id.layout_camera_resolution);
		loopVideoLayout = view.findViewById(R.id.layout_loop_video);
		whiteBalanceLayout = view.findViewById(R.id.layout_white_balance);
		syncTimeLayout = view.findViewById(R.id.layout_sync_time);
		firmwareLayout = view.findViewById(R.id.layout_firmware_version);

		sensorModeValue = (TextView) view.findViewById(R.id.value_sensor_mode);
		videoResValue = (TextView) view.findViewById(R.id.value_video_resolution);
		imageResValue = (TextView) view.findViewById(R.id.value_camera_resolution);
		loopVideoValue = (TextView) view.findViewById(R.id.value_loop_video);
		whiteBalanceValue = (TextView) view.findViewById(R.id.value_white_balance);
		syncTimeValue = (TextView) view.findViewById(R.id.value_sync_time);
		firmwareValue = (TextView) view.findViewById(R.id.value_firmware_version);
		sdcardUsageValue = (TextView) view.findViewById(R.id.value_sdcard_usage);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		sensorModeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recording) {
					showSetError();
				} else {
					// Three cases. When both loads are done, the list is non-empty and a current
					// value is known, the dialog opens. When both are done but data is missing, a
					// response_empty toast appears. Otherwise a loading toast appears.
					if (menuValuesLoaded && menuListLoaded && sensorModeItems.size() > 0
							&& !TextUtils.isEmpty(sensorMode)) {
						// Finds the preselected index by comparing ids without regard to case. For
						// example, items "1080P" and "720P" with a current value of "720p" give
						// index 1. With no match, the first item stays selected.
						int selectedIndex = 0;
						for (int i = 0; i < sensorModeItems.size(); i++) {
							CameraMenuItem item = sensorModeItems.get(i);
							if (sensorMode.equalsIgnoreCase(item.getId())) {
								selectedIndex = i;
								break;
							}
						}
						DialogSingleChoiceCustom.newInstance(TYPE_SENSOR_MODE, getString(R.string.sensor_mode),
								sensorModeItems, selectedIndex).show(getChildFragmentManager(), DialogSingleChoiceCustom.TAG);
					} else if (menuValuesLoaded && menuListLoaded) {
						ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.response_empty);
					} else {
						ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.loading);
					}
				}
			}
		});

		videoResLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recording) {
					showSetError();
				} else {
					if (menuValuesLoaded && menuListLoaded && videoResItems.size() > 0
							&& !TextUtils.isEmpty(videoResolution)) {
						int selectedIndex = 0;
						for (int i = 0; i < videoResItems.size(); i++) {
							CameraMenuItem item = videoResItems.get(i);
							if (videoResolution.equalsIgnoreCase(item.getId())) {
								selectedIndex = i;
								break;
							}
						}
						DialogSingleChoiceCustom.newInstance(TYPE_VIDEO_RES, getString(R.string.video_resolution),
								videoResItems, selectedIndex).show(getChildFragmentManager(), DialogSingleChoiceCustom.TAG);
					} else if (menuValuesLoaded && menuListLoaded) {
						ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.response_empty);
					} else {
						ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.loading);
					}
				}
			}
		});

		imageResLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recording) {
					showSetError();
				} else {
					if (menuValuesLoaded && menuListLoaded && imageResItems.size() > 0
							&& !TextUtils.isEmpty(imageResolution)) {
						int selectedIndex = 0;
						for (int i = 0; i < imageResItems.size(); i++) {
							CameraMenuItem item = imageResItems.get(i);
							if (imageResolution.equalsIgnoreCase(item.getId())) {
								selectedIndex = i;
								break;
							}
						}
						DialogSingleChoiceCustom.newInstance(TYPE_IMAGE_RES, getString(R.string.capture_resolution),
								imageResItems, selectedIndex).show(getChildFragmentManager(), DialogSingleChoiceCustom.TAG);
					} else if (menuValuesLoaded && menuListLoaded) {
						ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.response_empty);
					} else {
						ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.loading);
					}
				}
			}
		});

		loopVideoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recording) {
					showSetError();
				} else {
					if (menuValuesLoaded && menuListLoaded && loopVideoItems.size() > 0
							&& !TextUtils.isEmpty(loopVideo)) {
						int selectedIndex = 0;
						for (int i = 0; i < loopVideoItems.size(); i++) {
							CameraMenuItem item = loopVideoItems.get(i);
							if (loopVideo.equalsIgnoreCase(item.getId())) {
								selectedIndex = i;
								break;
							}
						}
						DialogSingleChoiceCustom.newInstance(TYPE_LOOP_VIDEO, getString(R.string.Loop_video_time),
								loopVideoItems, selectedIndex).show(getChildFragmentManager(), DialogSingleChoiceCustom.TAG);
					} else if (menuValuesLoaded && menuListLoaded) {
						ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.response_empty);
					} else {
						ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.loading);
					}
				}
			}
		});

		whiteBalanceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the other rows, but open even while recording.
				if (menuValuesLoaded && menuListLoaded && whiteBalanceItems.size() > 0
						&& !TextUtils.isEmpty(whiteBalance)) {
					int selectedIndex = 0;
					for (int i = 0; i < whiteBalanceItems.size(); i++) {
						CameraMenuItem item = whiteBalanceItems.get(i);
						if (whiteBalance.equalsIgnoreCase(item.getId())) {
							selectedIndex = i;
							break;
						}
					}
					DialogSingleChoiceCustom.newInstance(TYPE_WHITE_BALANCE, getString(R.string.white_balance),
							whiteBalanceItems, selectedIndex).show(getChildFragmentManager(), DialogSingleChoiceCustom.TAG);
				} else if (menuValuesLoaded && menuListLoaded) {
					ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.response_empty);
				} else {
					ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.loading);
				}
			}
		});

		syncTimeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks the network here and again inside sendCommand. The result comes back
				// through handleResponse to handleCommandResponse.
				if (TextUtils.isEmpty(cameraAddress) || !NetworkUtil.isWifiConnected(getContext())) {
					ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
				} else {
					String url = HelmetCommands.buildSyncTimeUrl(cameraAddress);
					sendCommand(url, TYPE_SYNC_TIME);
				}
			}
		});
	}

	private void showSetError() {
		new ErrorDialog(getActivity(), getActivity().getString(R.string.helmet_set_error));
	}

	/**
	 * Shows the progress dialog, fetches url on the io scheduler, and delivers the text on the
	 * main thread to handleResponse, tagged with requestType. On failure the dialog shows a
	 * timeout or network message and closes shortly after.
	 */
	private void sendCommand(final String url, final int requestType) {
		// Shown before the network check, so the failure branch has to dismiss it again right
		// away.
		progressDialog.show();
		if (TextUtils.isEmpty(cameraAddress) || !NetworkUtil.isWifiConnected(getContext())) {
			progressDialog.dismiss();
			ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
		} else {
			Subscription subscription = Observable.create(new Observable.OnSubscribe<String>() {
				@Override
				public void call(Subscriber<? super String> subscriber) {
					try {
						// Runs on the io scheduler. The observer methods below run on the
						// scheduler from AndroidSchedulers.mainThread(), and they touch views.
						String result = OkHttpManager.getInstance().fetchString(url);
						subscriber.onNext(result);
						subscriber.onCompleted();
					} catch (IOException e) {
						subscriber.onError(e);
					}
				}
			}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Subscriber<String>() {
						@Override
						public void onCompleted() {
						}

						@Override
						public void onError(Throwable e) {
							e.printStackTrace();
							// Marks the values load as finished even on failure, so row clicks
							// stop answering with the loading toast.
							if (requestType == TYPE_MENU) {
								menuValuesLoaded = true;
							}
							if (e instanceof SocketTimeoutException) {
								progressDialog.setMessage(getString(R.string.timeout));
							} else {
								progressDialog.setMessage(getString(R.string.helmet_network_error));
							}
							// Keeps the error message visible for 800 ms before closing.
							// backButton only serves as a view to post the delayed Runnable on.
							backButton.postDelayed(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
								}
							}, 800);
						}

						@Override
						public void onNext(String result) {
							handleResult(result);
						}

						private void handleResult(String result) {
							AppLog.debug(TAG, "result:\n" + result);
							progressDialog.dismiss();
							handleResponse(result, requestType);
						}
					});
			// Tracked so onDestroy can cancel a request still in flight.
			subscriptions.add(subscription);
		}
	}

	/**
	 * Routes a reply by its request type. The menu request sets menuValuesLoaded before parsing,
	 * so the flag is set even when the reply is empty.
	 */
	private void handleResponse(String result, int requestType) {
		if (requestType == TYPE_MENU) {
			menuValuesLoaded = true;
			handleMenuResponse(result);
		} else if (requestType == TYPE_VIDEO_RES) {
			handleVideoResResponse(result);
		} else if (requestType == TYPE_IMAGE_RES) {
			handleImageResResponse(result);
		} else if (requestType == TYPE_LOOP_VIDEO) {
			handleLoopVideoResponse(result);
		} else if (requestType == TYPE_WHITE_BALANCE) {
			handleWhiteBalanceResponse(result);
		} else if (requestType == TYPE_SYNC_TIME) {
			handleCommandResponse(result);
		} else if (requestType == TYPE_PARKING) {
			handleParkingResponse(result);
		}
	}

	/**
	 * An empty reply shows a request_failed toast. Otherwise HelmetCommands.parseMenuValues builds
	 * the new value map, and showMenuValues puts it on screen.
	 */
	private void handleMenuResponse(String result) {
		String values[];
		if (!TextUtils.isEmpty(result)) {
			values = result.split("\n");
			if (values != null && values.length > 0) {
				// Clears the old map and then swaps in the map returned by parseMenuValues.
				menuValues.clear();
				menuValues = HelmetCommands.parseMenuValues(result);
				showMenuValues(menuValues);
			} else {
				ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.response_empty);
			}
		} else {
			ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.request_failed);
		}
	}

	private void handleVideoResResponse(String result) {
	}

	private void handleImageResResponse(String result) {
	}

	private void handleLoopVideoResponse(String result) {
	}

	private void handleWhiteBalanceResponse(String result) {
	}

	private void handleCommandResponse(String result) {
		// Counts as success whenever the reply contains "0\nOK" anywhere. For example, "0\nOK\n"
		// succeeds, while "-1\nFAIL" or an empty reply fails.
		if (!TextUtils.isEmpty(result) && result.contains("0\nOK")) {
			ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.command_succeeded);
		} else {
			ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.command_failed);
		}
	}

	private void handleParkingResponse(String result) {
	}

	/**
	 * Fills every value view from the map and switches the success and error views. It can run
	 * twice: once when the values arrive, and again after the lists load so the get*Name lookups
	 * can turn ids into names.
	 */
	private void showMenuValues(Map<String, String> menuValues) {
		if (menuValues != null && menuValues.keySet().size() > 0) {
			successView.setVisibility(View.VISIBLE);
			videoResolution = menuValues.get(getString(R.string.Camera_Menu_VideoRes));
			imageResolution = menuValues.get(getString(R.string.Camera_Menu_ImageRes));
			loopVideo = menuValues.get(getString(R.string.Camera_Menu_LoopingVideo));
			whiteBalance = menuValues.get(getString(R.string.Camera_Menu_AWB));
			firmwareVersion = menuValues.get(getString(R.string.Camera_Menu_FWversion));
			parking = menuValues.get(getString(R.string.Camera_Menu_Parking));
			sensorMode = menuValues.get(getString(R.string.Camera_Menu_SensorMode));
			// The sensor mode row and its divider are hidden when the camera sends no value or the
			// literal text "null" for that key.
			if (!TextUtils.isEmpty(sensorMode) && !"null".equalsIgnoreCase(sensorMode)) {
				sensorModeValue.setText(getSensorModeName(sensorMode));
				sensorModeLayout.setVisibility(View.VISIBLE);
				dividerView.setVisibility(View.VISIBLE);
			} else {
				dividerView.setVisibility(View.GONE);
				sensorModeLayout.setVisibility(View.GONE);
			}
			videoResValue.setText(getVideoResName(videoResolution));
			imageResValue.setText(getImageResName(imageResolution));
			loopVideoValue.setText(getLoopVideoName(loopVideo));
			whiteBalanceValue.setText(getWhiteBalanceName(whiteBalance));
			firmwareValue.setText(firmwareVersion);
			// The SD-card usage text shows the value stored under the parking key.
			sdcardUsageValue.setText(parking);
			errorView.setVisibility(View.GONE);
		} else {
			successView.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the list item name whose id matches the value without regard to case. It falls back
	 * to the value itself while the lists are not loaded or nothing matches. For example, "2" with
	 * an item ("2", "High") gives "High".
	 */
	private String getSensorModeName(String sensorMode) {
		// String concatenation turns a null value into the text "null", so the returned name is
		// never null.
		String name = "" + sensorMode;
		if (menuListLoaded && sensorModeItems.size() > 0 && !TextUtils.isEmpty(sensorMode)) {
			for (CameraMenuItem item : sensorModeItems) {
				if (sensorMode.equalsIgnoreCase(item.getId())) {
					name = item.getName();
					break;
				}
			}
		}
		return name;
	}

	private String getVideoResName(String videoResolution) {
		String name = "" + videoResolution;
		if (menuListLoaded && videoResItems.size() > 0 && !TextUtils.isEmpty(videoResolution)) {
			for (CameraMenuItem item : videoResItems) {
				if (videoResolution.equalsIgnoreCase(item.getId())) {
					name = item.getName();
					break;
				}
			}
		}
		return name;
	}

	private String getImageResName(String imageResolution) {
		String name = "" + imageResolution;
		if (menuListLoaded && imageResItems.size() > 0 && !TextUtils.isEmpty(imageResolution)) {
			for (CameraMenuItem item : imageResItems) {
				if (imageResolution.equalsIgnoreCase(item.getId())) {
					name = item.getName();
					break;
				}
			}
		}
		return name;
	}

	private String getWhiteBalanceName(String whiteBalance) {
		String name = "" + whiteBalance;
		if (menuListLoaded && whiteBalanceItems.size() > 0 && !TextUtils.isEmpty(whiteBalance)) {
			for (CameraMenuItem item : whiteBalanceItems) {
				if (whiteBalance.equalsIgnoreCase(item.getId())) {
					name = item.getName();
					break;
				}
			}
		}
		return name;
	}

	private String getLoopVideoName(String loopVideo) {
		String name = "" + loopVideo;
		if (menuListLoaded && loopVideoItems.size() > 0 && !TextUtils.isEmpty(loopVideo)) {
			for (CameraMenuItem item : loopVideoItems) {
				if (loopVideo.equalsIgnoreCase(item.getId())) {
					name = item.getName();
					break;
				}
			}
		}
		return name;
	}

	/**
	 * Parses the menu resource on a new thread and delivers the list on the main thread. A success
	 * or a failure both set menuListLoaded.
	 */
	private void loadCameraMenu() {
		Subscription subscription = Observable.create(new Observable.OnSubscribe<List<CameraMenu>>() {
			@Override
			public void call(Subscriber<? super List<CameraMenu>> subscriber) {
				try {
					// Runs off the main thread and uses the activity as the source of the
					// resource.
					List<CameraMenu> result = HelmetXmlParser.parseCameraMenuResource(getActivity());
					subscriber.onNext(result);
					subscriber.onCompleted();
				} catch (IOException e) {
					subscriber.onError(e);
				} catch (XmlPullParserException e) {
					subscriber.onError(e);
				}
			}
		}).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<List<CameraMenu>>() {
					@Override
					public void onCompleted() {
						AppLog.debug(TAG, " onCompleted ");
					}

					@Override
					public void onError(Throwable e) {
						// Counts the list load as finished even on failure, so row clicks show
						// response_empty instead of loading.
						menuListLoaded = true;
						if (e instanceof SocketTimeoutException) {
							ToastUtils.showShortToast(ApplicationMain.getInstance(), (R.string.timeout));
						} else {
							ToastUtils.showShortToast(ApplicationMain.getInstance(),
									(R.string.helmet_network_error));
						}
					}

					@Override
					public void onNext(List<CameraMenu> cameraMenus) {
						handleCameraMenus(cameraMenus);
					}

					private void handleCameraMenus(List<CameraMenu> cameraMenus) {
						menuListLoaded = true;
						distributeMenuItems(cameraMenus);
						// Values that came first show raw ids; the lists now give their names.
						if (!menuValues.isEmpty()) {
							showMenuValues(menuValues);
						}
					}
				});
		subscriptions.add(subscription);
	}

	/**
	 * Sorts the parsed menus into the five item lists by menu id, without regard to case. Menus
	 * with other ids are skipped. If two menus share an id, the later one replaces the earlier
	 * because each list is cleared before it is filled. A null list shows a request_failed toast.
	 */
	private void distributeMenuItems(List<CameraMenu> cameraMenus) {
		AppLog.debug(TAG, "list:" + cameraMenus);
		if (cameraMenus != null) {
			for (CameraMenu menu : cameraMenus) {
				if ("Videores".equalsIgnoreCase(menu.getId())) {
					videoResItems.clear();
					videoResItems.addAll(menu.getItems());
				} else if ("Imageres".equalsIgnoreCase(menu.getId())) {
					imageResItems.clear();
					imageResItems.addAll(menu.getItems());
				} else if ("LoopingVideo".equalsIgnoreCase(menu.getId())) {
					loopVideoItems.clear();
					loopVideoItems.addAll(menu.getItems());
				} else if ("AWB".equalsIgnoreCase(menu.getId())) {
					whiteBalanceItems.clear();
					whiteBalanceItems.addAll(menu.getItems());
				} else if ("SensorMode".equalsIgnoreCase(menu.getId())) {
					sensorModeItems.clear();
					sensorModeItems.addAll(menu.getItems());
				}
			}
		} else {
			ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.request_failed);
		}
	}

	/**
	 * Receives the result of a chosen setting through the EventBus registration. Expected keys are
	 * "status", "id", "name" and "type". Only status "true" (any case) updates anything.
	 */
	@Subscribe
	public void updateCameraState(Map<String, String> cameraInfo) {
		String status = cameraInfo.get("status");
		if (!TextUtils.isEmpty(status) && "true".equalsIgnoreCase(status)) {
			ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.command_succeeded);
			String id = cameraInfo.get("id");
			String name = cameraInfo.get("name");
			String index = cameraInfo.get("index");
			// The "type" entry must hold one of the TYPE_ codes as a decimal string, for example
			// "1" for video resolution. Types not matched below change nothing beyond the success
			// toast.
			int type = Integer.valueOf(cameraInfo.get("type"));
			if (type == TYPE_IMAGE_RES) {
				imageResolution = id;
				// The views are null until onCreateView runs, and events can arrive from onCreate
				// onward.
				if (imageResValue != null) {
					imageResValue.setText(name);
				}
			} else if (type == TYPE_VIDEO_RES) {
				videoResolution = id;
				if (videoResValue != null) {
					videoResValue.setText(name);
				}
			} else if (type == TYPE_LOOP_VIDEO) {
				loopVideo = id;
				if (loopVideoValue != null) {
					loopVideoValue.setText(name);
				}
			} else if (type == TYPE_WHITE_BALANCE) {
				whiteBalance = id;
				if (whiteBalanceValue != null) {
					whiteBalanceValue.setText(name);
				}
			} else if (type == TYPE_SENSOR_MODE) {
				sensorMode = id;
				if (sensorModeValue != null) {
					sensorModeValue.setText(name);
				}
			}
		} else {
			ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.command_failed);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters from EventBus before the subscriptions are ended, so no further events or results
		// reach this destroyed fragment.
		EventBus.getDefault().unregister(this);
		// Ends every request and parse still running, so none of their callbacks reach views after
		// destruction.
		if (subscriptions != null) {
			subscriptions.unsubscribe();
			subscriptions = null;
		}
	}

	@Subscribe
	public void updateWifiState(WiFiBroadcastReceiver.WifiConnectionEvent connectionEvent) {
		// getContext() is null while the fragment is detached. Events in that state are ignored,
		// and cameraAddress is not changed.
		if (getContext() != null) {
			// Accepts only a connection whose address equals NetworkUtil.helmetAddress. Any other
			// event clears cameraAddress, which blocks further commands until the helmet connects
			// again.
			if (connectionEvent != null && connectionEvent.isConnected()
					&& NetworkUtil.helmetAddress.equals(connectionEvent.getAddress())) {
				cameraAddress = connectionEvent.getAddress();
			} else {
				cameraAddress = "";
				if (userVisible) {
					ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
				}
			}
		}
	}
}
