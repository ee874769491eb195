/*
 * Shows the dashboard for the selected self-balancing car: speedometer, battery, distance, lock
 * icon, status text with alerts, a compass and a grid of menu tiles that open detail pages. The
 * host activity is both the CarController and an ActivityMain. The fragment registers with it as
 * listener in onStart and removes itself in onStop or when hidden, guarded by the listening flag.
 * onCarUpdate routes each event code from the selected car to small view updaters. refreshDevice
 * reloads the selected car and picks a disconnected, sleep or connected display state. An EventBus
 * subscription tracks the helmet Wi-Fi gateway, and an orientation sensor listener drives the
 * compass between onResume and onPause.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LevelListDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.WiFiBroadcastReceiver;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.view.MyGridView;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.view.Speedometer;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.view.CameraPreview;

import java.util.ArrayList;
import java.util.List;

import unnamed.CarModel;
import unnamed.SelfBalancingCar;
import unnamed.NetworkUtil;
import unnamed.GridAdapter;
import unnamed.GridItem;
import unnamed.CarController;
import unnamed.ErrorDialog;
import unnamed.AppLog;
import unnamed.SystemUtils;
import unnamed.Analytics;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The fragment is its own handler for view clicks, grid item clicks and long clicks, and for car
 * events. onClick tells its sources apart by view id.
 */
public class FragmentMainDeviceDetail extends AbstractSubDeviceFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, CarController.CarListener {
    public static final String TAG = "FragmentMainDeviceDetail";
    /**
     * Stays true until the first onStart, which picks auto-connect or the search page. Later
     * starts only refresh. It lives in the instance, so a newly created fragment starts over.
     */
    private boolean firstStart = true;
    private ActivityMain activity;
    private View rootView;
    private CarController controller;
    private SelfBalancingCar device;
    private ImageView connectIcon;
    private Speedometer speedometer;
    private LinearLayout connectStateLayout;
    private RelativeLayout cameraLayout;
    private LinearLayout searchLayout;
    private LinearLayout checkAlertLayout;
    private LinearLayout menuLayout;
    /**
     * The share of screen height given to the connect-state bar. On a screen 1920 px high the bar
     * gets 1920 * 0.2 = 384 px.
     */
    private final float layoutRatio = 0.2f;
    private MyGridView gridView;
    /**
     * Replaced as a whole by buildMenuItems. onItemClick reads it by position, so it must be the
     * same list the grid adapter was built from.
     */
    private List<GridItem> menuItems = new ArrayList<>();
    /**
     * Set by registerCallback and by each show...State method, and cleared by unregisterCallback
     * and by onHiddenChanged. While it is true, registerCallback returns at once; while it is
     * false, unregisterCallback does.
     */
    private boolean listening;
    private String lastDeviceAddress;
    private int screenWidth;
    private int screenHeight;
    private ProgressDialog progressDialog;
    private CameraPreview cameraView;
    /**
     * Lets removeCameraView cancel the speedometer camera mode and clear the layout only once per
     * opened preview.
     */
    private boolean cameraActive = false;
    /**
     * The last codes seen, either from events 10200 and 10201 or read from the device. Both are
     * set to -1 when no live car is shown, and updateConnectState treats negatives as 0.
     */
    private int errorCode, warningCode;

    private CompassListener orientationListener;
    private SensorManager sensorManager;
    private ImageView compassImage;
    private TextView compassText;
    private String wifiAddress;
    private String carInitial;
    private ErrorDialog errorDialog;
    /**
     * Resource id of the text in the current error dialog. The value -1 matches no resource, so
     * the first showErrorDialog call always builds a dialog.
     */
    private int lastErrorResId = -1;
    /**
     * Time of the last total-distance refresh in onCarUpdate. The refresh runs at most once per
     * 1100 ms.
     */
    private long lastUpdateTime;
    /**
     * Time of the last vibrate or cancel in updateConnectState. These run at most once per 2000
     * ms.
     */
    private long lastAlertTime;

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so updateWifiState gets events for the
        // fragment's whole life, including while it is stopped or hidden.
        EventBus.getDefault().register(this);

        // Sets the starting gateway before any Wi-Fi event arrives. The helmet tile compares this
        // value with NetworkUtil.helmetAddress.
        this.wifiAddress = NetworkUtil.getGatewayAddress(getActivity());

        sensorManager = (SensorManager) getActivity()
                .getSystemService(Context.SENSOR_SERVICE);
        // Built once here. It is registered in onResume and unregistered in onPause.
        orientationListener = new CompassListener();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The cast requires the host to be ActivityMain. autoConnect, refreshConnection, getCars
        // and stopScanning are all called on it.
        activity = (ActivityMain) getActivity();
        rootView = inflater.inflate(R.layout.fragment_device_detail, container, false);
        initViews(rootView);
        setClickListeners();
        return rootView;
    }

    private void initViews(View rootView) {
        connectStateLayout = (LinearLayout) rootView.findViewById(R.id.ll_connect_state);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.ib_search_layout);
        menuLayout = (LinearLayout) rootView.findViewById(R.id.ib_menu_layout);
        speedometer = (Speedometer) rootView.findViewById(R.id.speedometer);
        checkAlertLayout = (LinearLayout) rootView.findViewById(R.id.ll_check_alert);
        // The grid, like the name labels and disconnect button found later through getActivity(),
        // belongs to the activity's layout rather than rootView. It can be found only because the
        // activity view already exists.
        gridView = (MyGridView) getActivity().findViewById(R.id.gridview);
        compassImage = (ImageView) rootView.findViewById(R.id.compass_img);
        compassText = (TextView) rootView.findViewById(R.id.compass_text);
        cameraLayout = (RelativeLayout) rootView.findViewById(R.id.camera_layout);
    }

    private void setClickListeners() {
        cameraLayout.setOnClickListener(this);
        menuLayout.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        checkAlertLayout.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Sizes the connect-state bar from the real screen height, for example 1920 * 0.2 = 384
        // px.
        setLayoutHeight(connectStateLayout, screenHeight * layoutRatio);
        // controller must be set before onStart, which runs after this and calls registerCallback
        // and refreshDevice.
        controller = (CarController) getActivity();
    }

    @Override
    public void onStart() {
        AppLog.debug(TAG, "FragmentMainDeviceDetail onStart isFirst = " + firstStart);
        super.onStart();
        // Returns early when listening is already true, so a show...State call made earlier leaves
        // registration to the next cycle.
        registerCallback();
        if (firstStart) {
            // Auto-connect keeps a progress dialog open. onScanStateChanged closes it when the
            // scan ends and falls back to the search page if the saved address is not among the
            // found cars.
            if (hasLastDevice()) {
                AppLog.debug(TAG, "FragmentMainDeviceDetail onStart autoConnect");
                progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.label_auto_connect));
                progressDialog.show();
                activity.autoConnect();
            } else {
                AppLog.debug(TAG, "FragmentMainDeviceDetail onStart goSearch");
                replaceFragment(FragmentDeviceSearch.class.getSimpleName(), new FragmentDeviceSearch(), R.id.container);
            }
            // Cleared after the first start, so returning to this fragment refreshes the display
            // instead of connecting again.
            firstStart = false;
        } else {
            AppLog.debug(TAG, "FragmentMainDeviceDetail onStart not fitst");
            // Re-reads the selected car from the controller, because it may have changed while
            // this fragment was stopped.
            refreshDevice();
            activity.refreshConnection();
        }
    }


    @Override
    public void onResume() {
        // For this sensor, values[0] is the heading in degrees, which CompassListener turns into a
        // direction label. SENSOR_DELAY_GAME gives frequent updates.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sensorManager.registerListener(orientationListener, sensor,
                SensorManager.SENSOR_DELAY_GAME);
        super.onResume();
    }

    @Override
    public void onPause() {
        sensorManager.unregisterListener(orientationListener);
        // Closes the camera preview whenever the fragment pauses. If no preview is open, this does
        // nothing.
        removeCameraView(cameraLayout);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Also closes the drawer and locks it closed while this fragment is not in front.
        this.unregisterCallback();
    }

    private void addCameraView(final RelativeLayout layout) {
        // The preview gets the layout's current width and height, so the layout must already be
        // measured. Here it is, because this runs from a click on it.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layout.getWidth(), layout.getHeight());
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        cameraView = new CameraPreview(getActivity());
        layout.addView(cameraView, params);
        // Tapping the preview closes it and gives the speedometer back its normal mode.
        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCameraView(layout);
            }
        });
    }

    private void removeCameraView(RelativeLayout layout) {
        if (cameraActive) {
            speedometer.cancelCameraMode();
            // Removes every child of the layout, which holds only the preview added by
            // addCameraView.
            layout.removeAllViews();
            cameraActive = false;
        }
    }

    private void refreshAll() {
        // The grid is rebuilt so the attitude or battery tile matches the current car's model
        // info.
        setupMenuAdapter();
        updateDisconnectButton();
    }

    private void setupMenuAdapter() {
        buildMenuItems();
        GridAdapter gridAdapter = new GridAdapter(menuItems, this.getContext());
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
    }

    private boolean hasLastDevice() {
        AppLog.debug(TAG, "FragmentMainDeviceDetail isHasRecord");
        SharedPreferences preferences = activity.getSharedPreferences("app.conf", Context.MODE_PRIVATE);
        // Sets lastDeviceAddress as a side effect. onScanStateChanged reads it.
        lastDeviceAddress = preferences.getString("address_of_last_connected_device", null);
        return !TextUtils.isEmpty(lastDeviceAddress);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        final View v = view.findViewById(R.id.theme_view);
        // The duration is forced to 500 ms. Navigation waits for onAnimationEnd, so the tile
        // flashes before the page opens.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.drawer_menu_click);
        anim.setDuration(500);
        view.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                v.setAlpha(0.6f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setAlpha(0.2f);

                // position indexes menuItems. The title is compared with the same strings
                // buildMenuItems used, so the title, not the index, chooses the page. Pages passed
                // true need a live, awake car.
                String menuItemTitle = menuItems.get(position).getTitle();

                if (getActivity().getString(R.string.slider_menu_baseInfo).equals(menuItemTitle)) {
                    openPage(true, FragmentMainDeviceBaseInfo.class, menuItemTitle);
                } else if (getActivity().getString(R.string.slider_menu_runtime).equals(menuItemTitle)) {
                    openPage(true, FragmentDeviceRunTime.class, menuItemTitle);
                } else if (getActivity().getString(R.string.slider_menu_speed).equals(menuItemTitle)) {
                    openPage(true, FragmentMainDeviceSpeedAndMileage.class, menuItemTitle);
                } else if (getActivity().getString(R.string.slider_menu_voltage).equals(menuItemTitle)) {
                    openPage(true, FragmentMainDeviceVoltage.class, menuItemTitle);
                } else if (getActivity().getString(R.string.slider_menu_attitude).equals(menuItemTitle)) {
                    openPage(true, FragmentMainDeviceAttitude.class, menuItemTitle);
                } else if (getActivity().getString(R.string.slider_menu_setting).equals(menuItemTitle)) {
                    openPage(true, FragmentMainDeviceSetting.class, menuItemTitle);
                } else if (getActivity().getString(R.string.slider_menu_battery).equals(menuItemTitle)) {
                    openPage(true, FragmentMainDeviceBattery.class, menuItemTitle);
                } else if (getActivity().getString(R.string.slider_menu_help).equals(menuItemTitle)) {
                    openPage(false, FragmentMainDeviceHelp.class, menuItemTitle);
                } else if (getActivity().getString(R.string.slider_menu_RideMap).equals(menuItemTitle)) {
                    openPage(false, FragmentMainDeviceCyclingTrack.class, menuItemTitle);
                } else if (getActivity().getString(R.string.slider_menu_helmet).equals(menuItemTitle)) {
                    // The helmet flash page opens only when the saved gateway equals the helmet's
                    // address, which updateWifiState accepts. Any other or empty gateway opens the
                    // connection page.
                    if (NetworkUtil.helmetAddress.equals(wifiAddress)) {
                        openPage(false, ActivityHelmetFlash.class, menuItemTitle);
                    } else {
                        openPage(false, ActivityHelmetConnection.class, menuItemTitle);
                    }
                } else {
                    // Used only for a title that none of the branches above match. It puts the
                    // item's fragment into container_device instead of starting an activity.
                    showFragment(menuItems.get(position).getFragmentClass(), menuItems.get(position).getFragmentTag());
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * name is used as the Intent component, so it must be an Activity known to the manifest. When
     * isNeedCheckConnect is true, nothing opens unless the car is in connection state 3 and not on
     * standby.
     */
    private void openPage(boolean isNeedCheckConnect, Class<?> name, String menuItemTitle) {

        if (isNeedCheckConnect) {
            // Connection state 3 is the one refreshDevice shows with showConnectedState. A null
            // car or any other state gets the connect-first message.
            if (device == null || device.getConnectionState() != 3) {
                showMessage(R.string.error_connect_device_first);
                return;
            }
            if (device.isStandby()) {
                // contains() on the literal "S,A" matches any substring, so initials "S", "A", ","
                // and "S,A" all count as wake-up cases and get the wake-up message; any other
                // non-empty initial such as "E" gets the connect-first message, and so does an empty
                // initial.
                if (!TextUtils.isEmpty(device.getModelInitial()) && !"S,A".contains(device.getModelInitial())) {
                    showMessage(R.string.error_connect_device_first);
                } else {
                    showMessage(R.string.error_wakeup_device_first);
                }
                return;
            }
        }
        Intent intent = new Intent(getContext(), name);
        // The opened page receives the tile title under the "titleName" extra.
        intent.putExtra("titleName", menuItemTitle);
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        flashMenuItem(view);
        // Returning true consumes the long press, so the tile only flashes and onItemClick does
        // not also navigate.
        return true;
    }

    /**
     * Plays the same flash as onItemClick, but with the animation's own duration and no navigation
     * afterwards.
     */
    private void flashMenuItem(View view) {
        final View v = view.findViewById(R.id.theme_view);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.drawer_menu_click);
        view.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                v.setAlpha(0.6f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setAlpha(0.2f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void setLayoutHeight(View v, float height) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // The float height is truncated, so 383.9 becomes 383 px.
        lp.height = (int) height;
        v.setLayoutParams(lp);
    }

    @Override
    public void onClick(View v) {
        // This runs before the id dispatch. A click on camera_layout while a preview is open
        // therefore removes it, and the camera branch below opens a fresh one.
        removeCameraView(cameraLayout);

        int id = v.getId();
        if (id == R.id.disConnect_btn) {
            SystemUtils.cancelVibrate(getActivity());

            if (device != null && device.getConnectionState() == 3) {
                // Passes the current car's address to controller.selectCar, but only in connection
                // state 3. Otherwise it shows the connect-first message.
                controller.selectCar(device.getAddress());
            } else {
                showMessage(R.string.error_connect_device_first);
            }
        } else if (id == R.id.ib_search_layout) {
            replaceFragment(FragmentDeviceSearch.class.getSimpleName(), new FragmentDeviceSearch(), R.id.container);
        } else if (id == R.id.device_lock) {
            // The event is tracked before any check, so refused taps are counted too.
            Analytics.trackEvent(ApplicationMain.getInstance().getApplicationContext(), "car_switch_lock");
            if (device != null && device.getConnectionState() == 3) {
                if (device.isStandby()) {
                    if (!TextUtils.isEmpty(device.getModelInitial()) && !"S,A".contains(device.getModelInitial())) {
                        showMessage(R.string.error_connect_device_first);
                    } else {
                        showMessage(R.string.error_wakeup_device_first);
                    }

                    // A sleeping car also resets the dashboard to the disconnected look.
                    showDisconnectedState();
                } else {
                    // Only the request is sent here; the icon does not change yet. Update 10203
                    // later sets the icon level, and results 20207 and 20208 under event 10001
                    // flip it back.
                    if ((device.getLockState())) {
                        device.setLocked(false);
                    } else {
                        device.setLocked(true);
                    }
                }
            } else {
                showMessage(R.string.error_connect_device_first);
            }
        } else if (id == R.id.ll_check_alert) {
            SystemUtils.cancelVibrate(getActivity());
            // The dialog text comes from the stored warning and error codes, using the same table
            // as the status line.
            showCheckForConnectDialog(getConnectStateText(warningCode, errorCode));
            Analytics.trackEvent(ApplicationMain.getInstance().getApplicationContext(), "car_click_alert_info");
        } else if (id == R.id.ib_menu_layout) {
            DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.layout_drawer);
            drawerLayout.openDrawer(Gravity.START);
        } else if (id == R.id.camera_layout) {
            // The preview opens only if none is active and the default camera can actually be
            // opened.
            if (!cameraActive && this.isCameraAvailable()) {
                speedometer.setCameraMode();
                addCameraView(cameraLayout);
                cameraActive = true;
            }
        }
    }

    private boolean isCameraAvailable() {
        boolean result = true;
        Camera camera = null;
        try {
            camera = Camera.open();
            // Without a back-facing camera open returns null.
            result = camera != null;
        } catch (Exception e) {
            result = false;
        }
        // result is true only when camera is non-null, so release never sees null.
        if (result) {
            camera.release();
        }
        // Opening the default camera is the test: any exception or no camera means it is
        // unavailable. A camera that opens is released at once so the test does not keep holding
        // it.
        return result;
    }

    @Override
    public void onScanStateChanged(boolean result) {
        // Acts only when a scan ends while the auto-connect dialog is up. The dialog is set to
        // null, so later scan ends do nothing here.
        if (!result && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            // getCars is looked up by the address saved in hasLastDevice. A miss means the saved
            // car was not found, so the search page opens.
            if (activity.getCars().get(lastDeviceAddress) == null) {
                replaceFragment(FragmentDeviceSearch.class.getSimpleName(), new FragmentDeviceSearch(), R.id.container);
            }
        }
    }

    @Override
    public void onCarSelected(SelfBalancingCar target) {
        // target may be null. refreshDevice then overwrites device with
        // controller.getSelectedCar(), so the controller's value wins.
        device = target;
        if (device != null) {
            AppLog.debug(TAG, "onSelectedDeviceChanged");
        }
        refreshDevice();
    }

    @Override
    public void onCarUpdate(SelfBalancingCar device, int eventCode, Object payload) {
        // the event should be sent by our selected device
        if (device != this.device) {
            return;
        }
        // The payload type depends on the code: Boolean for 10203, Float for 10210 and 10208,
        // Integer for 10206, 10207, 10001, 10200 and 10201, and String for 10004 and 10223. Any
        // other type throws ClassCastException at the cast.
        switch (eventCode) {
            case 10000:
                refreshDevice();
                break;
            case 10203:
                this.setLockState(getView(), (Boolean) payload);
                break;
            case 10210:
                this.speedometer.setSpeedMaxValue((float) payload);
                break;
            case 10208:
                updateSpeed((float) payload);
                // The new speed also decides whether the lock icon replaces the speed readout. See
                // updateLockButton.
                this.updateLockButton(getView(), (float) payload);
                break;
            case 10206:
                updateBattery((int) payload);
                break;
            case 10227:
                refreshDevice();
                break;
            case 10004:
                this.setBluetoothName((String) payload);
                break;
            case 10223:
                this.setModelName((String) payload);
                break;
            case 10207:
                // Converts to display units by dividing by 1000, so 2500 shows as 2.5. The return
                // skips the throttled total-distance refresh below, so this value is not
                // overwritten at once.
                this.updateDistance(rootView, ((Integer) payload) / 1000.0F);
                return;
            case 10001:
                // The payload is a result code. Only 20207 and 20208 are handled; other codes are
                // ignored.
                switch ((int) payload) {
                    case 20207:
                        showErrorDialog(R.string.error_lock_set_fail);
                        // Flips the icon level back, since the lock request did not take effect.
                        this.toggleLockIcon(getView(), R.id.device_lock);
                        break;
                    case 20208:
                        SharedPreferences pref = getActivity().getSharedPreferences("app.conf", Context.MODE_PRIVATE);
                        String lockCondition = pref.getString("lock_condition", CarModel.LockCondition.TYPE_1.name());
                        // valueOf throws if the stored name is not a LockCondition constant. Only
                        // TYPE_1 and TYPE_2 show a dialog, but the icon level is flipped for every
                        // condition.
                        CarModel.LockCondition condition = CarModel.LockCondition.valueOf(lockCondition);
                        switch (condition) {
                            case TYPE_1:
                                showErrorDialog(R.string.error_lock_set_condition_fail);
                                break;
                            case TYPE_2:
                                showErrorDialog(R.string.error_lock_set_condition_fail_2);
                                break;
                            default:
                                break;
                        }
                        this.toggleLockIcon(getView(), R.id.device_lock);
                        break;
                    default:
                        break;
                }
                break;
            case 10200:
                // Only the error code is replaced. The stored warning keeps its last value, so
                // both feed the status line.
                this.errorCode = (int) payload;
                updateConnectState(this.warningCode, this.errorCode);
                break;
            case 10201:
                this.warningCode = (int) payload;
                updateConnectState(this.warningCode, this.errorCode);
                break;
            default:
                break;
        }

        //Update total distance.
        if (System.currentTimeMillis() - lastUpdateTime > 1100 && this.device != null) {
            float distance = (float) device.getTotalMileage() / 1000;
            if (distance > 0) {
                this.updateDistance(rootView, distance);
            }
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    private void refreshDevice() {
        AppLog.debug(TAG, "FragmentDeviceSearch initData");
        // device is always reloaded from the controller, whatever was set before.
        device = controller.getSelectedCar();
        refreshAll();
        // Passing speed 0 shows the lock icon for TYPE_2 models at once, and for TYPE_1 only in
        // POWER_ASSISTED or IDLE mode.
        updateLockButton(getView(), 0);
        AppLog.debug(TAG, "FragmentDeviceSearch  initData mSelectedDevice is null = " + (device == null));
        if (device != null) {
            // Standby is checked before the connection state, so a sleeping car shows the sleep
            // state whatever its connection state is.
            if (device.isStandby()) {
                showSleepState();
            } else if (device.getConnectionState() == 3) {
                showConnectedState();
            } else {
                showDisconnectedState();
            }
        } else {
            showDisconnectedState();
        }
    }

    private void buildMenuItems() {
        // Built in a local list and assigned only at the end, so the grid and onItemClick read
        // either the old list or the complete new one.
        List<GridItem> menuItems = new ArrayList<>();
        menuItems.add(new GridItem(getActivity().getString(R.string.slider_menu_baseInfo), R.drawable.slider_base_info_menu, FragmentMainDeviceBaseInfo.class, FragmentMainDeviceBaseInfo.class.getSimpleName()));
        // This tile's tag is a fixed string rather than the class's simple name. showFragment
        // looks the fragment up by this tag.
        menuItems.add(new GridItem(getActivity().getString(R.string.slider_menu_runtime), R.drawable.slider_run_time, FragmentDeviceRunTime.class, "FragmentMainDeviceUptime"));
        menuItems.add(new GridItem(getActivity().getString(R.string.slider_menu_speed), R.drawable.slider_speed_menu, FragmentMainDeviceSpeedAndMileage.class, FragmentMainDeviceSpeedAndMileage.class.getSimpleName()));
        menuItems.add(new GridItem(getActivity().getString(R.string.slider_menu_voltage), R.drawable.slider_voltage_menu, FragmentMainDeviceVoltage.class, FragmentMainDeviceVoltage.class.getSimpleName()));
        menuItems.add(new GridItem(getActivity().getString(R.string.slider_menu_setting), R.drawable.slider_setting_menu, FragmentMainDeviceSetting.class, FragmentMainDeviceSetting.class.getSimpleName()));
        menuItems.add(new GridItem(getActivity().getString(R.string.slider_menu_RideMap), R.drawable.slider_ride_map_menu, FragmentMainDeviceCyclingTrack.class, FragmentMainDeviceCyclingTrack.class.getSimpleName()));
        menuItems.add(new GridItem(getActivity().getString(R.string.slider_menu_help), R.drawable.slider_help_menu, FragmentMainDeviceHelp.class, FragmentMainDeviceHelp.class.getSimpleName()));
        // The class stored for the helmet tile is only a default. onItemClick picks the flash or
        // connection page from wifiAddress.
        menuItems.add(new GridItem(getActivity().getString(R.string.slider_menu_helmet), R.drawable.slider_helmet_menu, ActivityHelmetConnection.class, ActivityHelmetConnection.class.getSimpleName()));

        if (device != null && device.getModelInfo() != null && device.getModelInfo().showAttitudeFeature) {
            // Index 4 places this tile between voltage and setting, so the grid always has nine
            // items. Attitude replaces battery only when the model info says it is supported.
            menuItems.add(4, new GridItem(getActivity().getString(R.string.slider_menu_attitude), R.drawable.slider_gesture_menu, FragmentMainDeviceAttitude.class, FragmentMainDeviceAttitude.class.getSimpleName()));
        } else {
            menuItems.add(4, new GridItem(getActivity().getString(R.string.slider_menu_battery), R.drawable.slider_batter_menu, FragmentMainDeviceBattery.class, FragmentMainDeviceBattery.class.getSimpleName()));
        }

        this.menuItems = menuItems;
    }

    private void showDisconnectedState() {
        setLockState(getView(), null);
        speedometer.setSpeedMaxValue(null);
        speedometer.setSpeedValue(null);
        speedometer.setBatteryPercent(0);
        setBluetoothName(null);
        setModelName(null);
        updateDistance(getView(), -1);
        // Both codes become -1, which updateConnectState clamps to 0. The result is icon level 1,
        // vibration cancelled, and the default text, since no live car is shown.
        warningCode = errorCode = -1;
        updateConnectState(warningCode, errorCode);
        // Setting this means the next registerCallback returns early, until unregisterCallback or
        // onHiddenChanged clears it.
        listening = true;
        updateDisconnectButton();
    }

    private void showSleepState() {
        setLockState(getView(), null);
        speedometer.setSpeedMaxValue(null);
        speedometer.setSpeedValue(null);
        speedometer.setBatteryPercent(device.getBatteryPercent());
        setBluetoothName(device.getBluetoothName());
        setModelName(device.getModelName());
        // Unlike the disconnected state, a sleeping car still shows its battery, names and total
        // distance. Speed, maximum speed and lock level are cleared.
        updateDistance(getView(), device.getTotalMileage() / 1000);
        warningCode = errorCode = -1;
        updateConnectState(warningCode, errorCode);
        listening = true;
        updateDisconnectButton();
    }

    private void showConnectedState() {
        setLockState(getView(), device.getLockState());
        speedometer.setSpeedMaxValue(device.getMaxSpeedOfNormalMode());
        speedometer.setSpeedValue(device.getSpeed());

        speedometer.setBatteryPercent(device.getBatteryPercent());

        setBluetoothName(device.getBluetoothName());
        setModelName(device.getModelName());
        // The codes come straight from the car, so the status line and vibration match its current
        // state.
        errorCode = device.getErrorCode();
        warningCode = device.getWarningCode();
        updateConnectState(warningCode, errorCode);
        updateDistance(getView(), device.getTotalMileage() / 1000);
        updateDisconnectButton();
        listening = true;
    }

    private void updateSpeed(float speed) {
        speedometer.setSpeedValue(speed);
    }

    private void updateBattery(int percent) {
        speedometer.setBatteryPercent(percent);
    }

    private void registerCallback() {
        // Guarded by listening, so repeated onStart calls register at most once per cycle.
        if (listening) {
            return;
        }
        controller.setListener(this);
        DrawerLayout layout = (DrawerLayout) getActivity().findViewById(R.id.layout_drawer);
        // The drawer can be opened only while registered; unregisterCallback locks it closed
        // again.
        layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // Resets distance and status to placeholders before the grid and button are rebuilt for
        // the current car.
        updateDistance(getView(), -1);
        updateConnectState(-1, -1);
        refreshAll();
        listening = true;
    }

    private void setBluetoothName(String name) {
        TextView tv = (TextView) getActivity().findViewById(R.id.tv_blue_tooth_name);
        tv.setText(name == null ? "" : name);
    }

    private void setModelName(String name) {
        TextView tv = (TextView) getActivity().findViewById(R.id.tv_device_name);
        tv.setText(name == null ? "" : name);
        // Keeps the uppercased first letter of the name, for example "sigma" becomes "S".
        // getConnectStateText uses it to pick a message table. A null name gives "-1".
        carInitial = name == null ? "-1" : String.valueOf(name.charAt(0)).toUpperCase();
    }


    private void updateDistance(View container, float value) {
        TextView valueView = (TextView) container.findViewById(R.id.tv_distance_value);
        valueView.getPaint().setFakeBoldText(true);
        // Negative values show as 0.0. Every comma in the formatted text becomes a dot, so a
        // locale that writes 2,5 shows 2.5.
        valueView.setText(getActivity().getString(R.string.value_device_current_distance, (value < 0) ? 0.0f : value).replace(',', '.'));
    }

    private void setConnectStateText(View container, String state) {
        TextView tvConnectState = (TextView) container.findViewById(R.id.tv_connect_state);
        tvConnectState.setText(state);
    }


    private void unregisterCallback() {
        // Guarded by listening, so onStop and onHiddenChanged can both call this without removing
        // the listener twice.
        if (!listening) {
            return;
        }
        controller.removeListener(this);
        DrawerLayout layout = (DrawerLayout) getActivity().findViewById(R.id.layout_drawer);
        // Closing before locking ensures no drawer stays open while it is locked closed.
        layout.closeDrawers();
        layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        listening = false;
    }

    @Override
    protected void showFragment(Class fragmentClass, String tag) {
        // Looks up an existing instance by tag. If one is found, it is shown again with its state
        // intact instead of being rebuilt.
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // Hiding this fragment calls onHiddenChanged(true), which unregisters the car listener
        // while the child page is in front.
        ft.hide(FragmentMainDeviceDetail.this);
        if (fragment == null) {
            try {
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception e) {
                // The class needs a public no-argument constructor. Any failure here is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
            // put the fragment arguments
            Bundle argument = AbstractSubDeviceFragment.createArguments(R.id.container_device);
            fragment.setArguments(argument);
            ft.replace(R.id.container_device, fragment, tag);
        } else {
            ft.show(fragment);
        }
        // The entry is named TAG, which equals this class's simple name. The pop in
        // onActivityResult therefore removes entries added here.
        ft.addToBackStack(TAG);
        ft.commit();
    }

    private void replaceFragment(String tag, Fragment fragment, int destinationContainerId) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(destinationContainerId, fragment, tag);
        // The entry has no name, so Back undoes it but the named pop in onActivityResult does not
        // target it.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            unregisterCallback();
        } else {
            // Clears listening so the next registerCallback, run from onStart, registers again
            // instead of returning early.
            listening = false;
        }
    }

    private void updateConnectState(int warning, int error) {
        // Negative codes count as 0, so -1 from a reset and 0 from the car are treated alike.
        warning = warning < 0 ? 0 : warning;
        error = error < 0 ? 0 : error;
        final ImageView connectIcon = (ImageView) rootView.findViewById(R.id.iv_connect_check);
        LevelListDrawable drawable = (LevelListDrawable) connectIcon.getDrawable();
        // The icon takes level 1 only when there is neither a warning nor an error.
        drawable.setLevel(warning == 0 && error == 0 ? 1 : 0);
        setConnectStateText(getView(), getConnectStateText(warning, error));
        // Icon and text always update, but vibration changes at most every 2000 ms. Two calls 1500
        // ms apart change the vibration only on the first.
        if (System.currentTimeMillis() - lastAlertTime > 2000) {
            lastAlertTime = System.currentTimeMillis();

            if (error == 0 && warning == 0) {
                SystemUtils.cancelVibrate(getActivity());
            } else if (error > 0) {
                SystemUtils.vibrate(getActivity(), 2000);
            } else if (warning > 0) {
                SystemUtils.vibrate(getActivity(), 2000);
            }
        }
    }

    private String getConnectStateText(int warning, int error) {
        String unconnectState = "\u2022 " + getResources().getString(R.string.connect_state_default);
        String unknownState = "\u2022 " + getResources().getString(R.string.unknown_error_type);

        // Codes index these arrays directly, so a positive code must be less than the array's
        // length. Entry 0 is the text for no fault.
        String[] typeArray1 = this.getResources().getStringArray(R.array.list_type1);
        String[] typeArray2 = this.getResources().getStringArray(R.array.list_type2);

        if (device == null || device.getConnectionState() != 3) {
            return unconnectState;
        }
        // The first letter of the model name, set by setModelName, selects the message table. It
        // is "-1" when the name is null, which matches neither type string unless that string
        // contains "-1". A name that matches neither table shows the default entry only when both
        // codes are 0.
        if (getResources().getString(R.string.car_type1).toUpperCase().indexOf(carInitial) >= 0) {
            // The error wins over the warning. With error 3 and warning 5, entry 3 is shown.
            if (error > 0) {
                return "\u2022 " + typeArray1[error];
            } else if (warning > 0) {
                return "\u2022 " + typeArray1[warning];
            } else {
                return "\u2022 " + typeArray1[0];
            }
        } else if (getResources().getString(R.string.car_type2).toUpperCase().indexOf(carInitial) >= 0) {
            if (error > 0) {
                return "\u2022 " + typeArray2[error];
            } else if (warning > 0) {
                return "\u2022 " + typeArray2[warning];
            } else {
                return "\u2022 " + typeArray2[0];
            }
        } else {
            if (error == 0 && warning == 0) {
                return "\u2022 " + typeArray2[0];
            } else {
                return unknownState;
            }
        }
    }

    private void showMessage(int resId) {
        // Builds a new ErrorDialog for every message and keeps no reference, unlike
        // showErrorDialog.
        new ErrorDialog(getActivity(), getActivity().getString(resId));
    }

    private void showErrorDialog(int resId) {
        // New text closes the old dialog and builds a new one. The same text again reuses the
        // current dialog and shows it only if it is hidden. For example, two 20207 results in a
        // row reuse one dialog.
        if (lastErrorResId != resId) {
            lastErrorResId = resId;
            dismissErrorDialog();
            errorDialog = new ErrorDialog(getActivity(), getString(resId));
        } else if (errorDialog != null) {
            if (!errorDialog.isShowing()) {
                errorDialog.show();
            }
        }
    }

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    private void updateDisconnectButton() {
        Button disconnectBtn = (Button) getActivity().findViewById(R.id.disConnect_btn);
        // The listener is set on every refresh, since this button is in the activity's layout
        // rather than in rootView.
        disconnectBtn.setOnClickListener(this);
        // The button is visible for a sleeping car or one in connection state 3, and hidden
        // otherwise.
        if (device != null) {
            if (device.isStandby()) {
                disconnectBtn.setVisibility(View.VISIBLE);
            } else if (device.getConnectionState() == 3) {
                disconnectBtn.setVisibility(View.VISIBLE);
            } else {
                disconnectBtn.setVisibility(View.GONE);
            }
        } else {
            disconnectBtn.setVisibility(View.GONE);
        }
    }

    private void updateLockButton(View container, float curSpeed) {
        final View lockIcon = container.findViewById(R.id.device_lock);
        lockIcon.setOnClickListener(this);

        ViewGroup.LayoutParams p = lockIcon.getLayoutParams();
        // The icon is kept square from screen width. At 1080 px wide, 1080 * 0.8 * 0.85 * 0.68 *
        // 0.5 = 249.696, which truncates to 249 px.
        p.height = (int) (screenWidth * 0.8f * 0.85f * 0.68f * 0.5f);
        p.width = (int) (screenWidth * 0.8f * 0.85f * 0.68f * 0.5f);
        lockIcon.setLayoutParams(p);

        // The lock icon and speed readout take turns. Whenever the icon is hidden, the speed is
        // shown, and the other way round.
        if (device == null || device.isStandby()) {
            lockIcon.setVisibility(View.GONE);
            setSpeedShown(true);
            return;
        }
        SharedPreferences pref = getActivity().getSharedPreferences("app.conf", Context.MODE_PRIVATE);
        // Defaults to true, so the lock widget appears unless the user turned it off.
        boolean lockWidgetShown = pref.getBoolean("show_lock_widget", true);
        if (!lockWidgetShown) {
            lockIcon.setVisibility(View.GONE);
            setSpeedShown(true);
            return;
        }
        if (device.getModelInfo() != null) {
            // TYPE_1 shows the icon in POWER_ASSISTED mode below speed 10, or in IDLE at any
            // speed. TYPE_2 shows it below 0.5, or in IDLE. Any other condition, or no model info,
            // hides it.
            if (device.getModelInfo().lockCondition == CarModel.LockCondition.TYPE_1) {
                if ((device.getWorkMode() == SelfBalancingCar.WorkMode.POWER_ASSISTED) && curSpeed < 10) {
                    lockIcon.setVisibility(View.VISIBLE);
                    setSpeedShown(false);
                    lockIcon.setOnClickListener(this);
                } else if (device.getWorkMode() == SelfBalancingCar.WorkMode.IDLE) {
                    lockIcon.setVisibility(View.VISIBLE);
                    setSpeedShown(false);
                    lockIcon.setOnClickListener(this);
                } else {
                    lockIcon.setVisibility(View.GONE);
                    setSpeedShown(true);
                }
            } else if (device.getModelInfo().lockCondition == CarModel.LockCondition.TYPE_2) {
                if (curSpeed < 0.5) {
                    lockIcon.setVisibility(View.VISIBLE);
                    setSpeedShown(false);
                    lockIcon.setOnClickListener(this);
                } else if (device.getWorkMode() == SelfBalancingCar.WorkMode.IDLE) {
                    lockIcon.setVisibility(View.VISIBLE);
                    setSpeedShown(false);
                    lockIcon.setOnClickListener(this);
                } else {
                    lockIcon.setVisibility(View.GONE);
                    setSpeedShown(true);
                }
            } else {
                lockIcon.setVisibility(View.GONE);
                setSpeedShown(true);
            }
        } else {
            lockIcon.setVisibility(View.GONE);
            setSpeedShown(true);
        }
    }

    private void setSpeedShown(boolean shown) {
        speedometer.setShowSpeed(shown);
    }

    private void setLockState(View container, Boolean lockState) {
        final ImageView lockIcon = (ImageView) container.findViewById(R.id.device_lock);
        final LevelListDrawable lockDrawable = (LevelListDrawable) lockIcon.getDrawable();

        // Null is treated like false and shows level 0.
        if (lockState != null && lockState) {
            lockDrawable.setLevel(1);//locked state
        } else {
            lockDrawable.setLevel(0);
        }
    }

    private void toggleLockIcon(View container, int resourceId) {
        ImageView imageView = (ImageView) container.findViewById(resourceId);
        LevelListDrawable listDrawable = (LevelListDrawable) imageView.getDrawable();
        // Only levels 0 and 1 are flipped. Any other level is left as it is.
        switch (listDrawable.getLevel()) {
            case 0:
                listDrawable.setLevel(1);
                break;
            case 1:
                listDrawable.setLevel(0);
                break;
            default:
                break;
        }
    }

    private void showCheckForConnectDialog(String description) {
        DialogCheckForConnect dialog = new DialogCheckForConnect();
        Bundle argument = new Bundle();
        // The description reaches the dialog through its argument bundle under ARG_DESCRIPTION.
        argument.putString(DialogCheckForConnect.ARG_DESCRIPTION, description);
        dialog.setArguments(argument);
        dialog.show(getFragmentManager(), DialogCheckForConnect.class.getSimpleName());
    }

    @Subscribe
    public void updateWifiState(WiFiBroadcastReceiver.WifiConnectionEvent state) {
        // A null event, a lost connection or any other gateway clears the address to "". The
        // helmet tile then opens the connection page.
        if (state != null
                && state.isConnected()
                && NetworkUtil.helmetAddress.equals(state.getAddress())) {
            wifiAddress = state.getAddress();
        } else {
            wifiAddress = "";
        }
    }

    private String getCompassDirection(float angle) {
        // Starts from the general heading string. Each sector is an open interval of ±22.5° around
        // its centre, and the sectors do not overlap, so at most one assignment applies. Exact
        // edges such as 22.5, 67.5 and 0 keep the default; for example, 100 gives east.
        String result = getActivity().getResources().getString(R.string.compass_heading);
        // 北
        result = ((360 - 22.5f < angle && angle < 360) || 0 < angle && angle < 22.5f) ? getActivity().getResources().getString(R.string.compass_north) : result;
        // 东北
        result = ((45 - 22.5f < angle && angle < 45 + 22.5f)) ? getActivity().getResources().getString(R.string.compass_north_east) : result;
        // 东
        result = ((90 - 22.5f < angle && angle < 90 + 22.5f)) ? getActivity().getResources().getString(R.string.compass_east) : result;
        // 东南
        result = ((135 - 22.5f < angle && angle < 135 + 22.5f)) ? getActivity().getResources().getString(R.string.compass_sourth_east) : result;
        // 南
        result = ((180 - 22.5f < angle && angle < 180 + 22.5f)) ? getActivity().getResources().getString(R.string.compass_sourth) : result;
        // 西南
        result = ((225 - 22.5f < angle && angle < 225 + 22.5f)) ? getActivity().getResources().getString(R.string.compass_sourth_west) : result;
        // 西
        result = ((270 - 22.5f < angle && angle < 270 + 22.5f)) ? getActivity().getResources().getString(R.string.compass_west) : result;
        // 西北
        result = ((315 - 22.5f < angle && angle < 315 + 22.5f)) ? getActivity().getResources().getString(R.string.compass_north_west) : result;
        return result;
    }

    //获取方向传感器的值
    final class CompassListener implements SensorEventListener {
        private float lastHeading = 0;

        /**
         * Private, so only this fragment can create the listener, which it does once in onCreate.
         */
        private CompassListener() {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only orientation events are handled. values[0] is the heading passed to
            // getCompassDirection.
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                final float heading = event.values[0];
                compassText.setText(getCompassDirection(heading));
                lastHeading = -heading;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Scanning is stopped when the fragment is destroyed, and the EventBus registration from
        // onCreate is released.
        activity.stopScanning();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                // For request 0, the pop is posted so it runs after this callback returns. It
                // removes the entries named by this class's simple name, including the named one.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager manager = getFragmentManager();
                        // The fragment may be detached before the post runs, in which case there
                        // is nothing to pop.
                        if (manager != null) {
                            manager.popBackStack(FragmentMainDeviceDetail.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }
                });
                break;
        }
    }
}
