/*
 * Drives a car search page. A click resets the page and starts a chain of animations, and when the
 * progress fade begins it starts the car service and the controller's scan. The CarController
 * listener callbacks then record the cars that are reported. deviceMap holds the last known
 * information per car id; it controls whether the list arrow is shown, which tip text appears and
 * what the list dialog contains. DeviceCircle draws the same cars around the button. Picking a
 * car, from the circle or from the dialog, either slides the page out, when that car is already
 * selected and in state 3, or asks the controller to select it. A car reaching state 3 also slides
 * the page out, and when the slide ends the back stack is popped.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.view.DeviceCircle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Analytics;
import unnamed.AppLog;
import unnamed.SelfBalancingCar;
import unnamed.SystemUtils;
import unnamed.CarController;

/**
 * Scans for cars, shows the found ones around the scan button and connects
 * to the one the user picks.
 */
public class FragmentDeviceSearch extends AbstractFragment implements
        View.OnClickListener, DialogForDeviceList.ItemSelectListener,
        DeviceCircle.DeviceClickListener, CarController.CarListener {
    public static final String TAG = "FragmentDeviceSearch";
    /**
     * Both sizes are read in onCreateView. bindViews uses the width to size the views, and
     * startPageSlideOut uses the height for the slide distance.
     */
    private int screenHeight;
    private int screenWidth;
    private Button logoButton;
    private Button scanButton;
    private ImageView translucentCircleImage;
    private ImageView circleLineImage;
    private ImageView progressImage;
    private boolean isSearchPending = false;
    private ImageButton closeButton;
    private DeviceCircle deviceCircle;

    private static final int STATE_IDLE = 0;
    private static final int STATE_SCANNING = 1;
    private static final int STATE_SCAN_DONE = 2;
    private int scanState;  // Scan state: idle, scanning or done

    private Animation scanButtonAnimation;
    private Animation logoAnimation;
    private Animation translucentAnimation;
    private Animation progressAnimation;
    private Animation circleLineAnimation;
    private Animation progressAlphaAnimation;

    private SelfBalancingCar selectedDevice;  // Selected device, should only have one
    /**
     * Keyed by car id, with at most one entry per id. Its size decides whether the arrow is
     * visible and which tip is shown.
     */
    private Map<String, DeviceCircle.DeviceInformation> deviceMap = new HashMap<>();
    /**
     * Rebuilt on each onStart. It holds at most one entry: the selected car, and only when that
     * car is in state 3.
     */
    private List<DeviceCircle.DeviceInformation> availableDevices; // {id, name}

    private ActivityMain activity;
    private CarController manager;
    /**
     * Set to 0.3 of the screen width and passed to DeviceCircle as the radius at which cars are
     * laid out.
     */
    private int circleRadius;
    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_device_search,
                container, false);
        // The screen size must be read before bindViews, which sizes the views from screenWidth;
        // in the wrong order every size would be 0.
        screenWidth = SystemUtils.getScreenWidth(getContext());
        screenHeight = SystemUtils.getScreenHeight(getContext());
        bindViews(rootView);
        setClickListeners();
        // The animations are loaded once per view creation. Each startScan call attaches fresh
        // listeners to these same objects.
        loadAnimations(getContext());
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start begins idle, so the tips show the default text until onScanStateChanged
        // reports a scan.
        scanState = STATE_IDLE;
        activity = ((ActivityMain) getActivity());
        // The host must be an ActivityMain that also implements CarController; otherwise these
        // casts throw ClassCastException.
        manager = (CarController) getActivity();
        manager.setListener(this);
        // The selection is read before initAvailableDevices, which decides from it what to
        // pre-add. The arrow and tips are refreshed afterwards, so they reflect that entry.
        selectedDevice = manager.getSelectedCar();
        initAvailableDevices();
        updateDeviceListArrow();
        updateTips();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The scan is stopped through the activity before the listener is removed.
        activity.requestStopScan();
        manager.removeListener(this);
    }

    private void bindViews(View fragmentView) {
        logoButton = (Button) fragmentView.findViewById(R.id.search_logo_btn);
        scanButton = (Button) fragmentView.findViewById(R.id.search_device_btn);
        translucentCircleImage = (ImageView) fragmentView
                .findViewById(R.id.translucent_circle_img);
        progressImage = (ImageView) fragmentView
                .findViewById(R.id.search_device_progress_img);
        circleLineImage = (ImageView) fragmentView
                .findViewById(R.id.btn_circle_03);
        // The circle line starts half transparent; the start of its animation raises it to full
        // opacity.
        circleLineImage.setAlpha(0.5f);
        deviceCircle = (DeviceCircle) fragmentView
                .findViewById(R.id.device_circle);
        closeButton = (ImageButton) fragmentView.findViewById(R.id.ib_close);
        setSquareSize(logoButton,  (int) (0.22 * screenWidth));
        setSquareSize(scanButton,  (int) (0.4 * screenWidth));
        setSquareSize(translucentCircleImage, (int) (0.4 * screenWidth));
        setSquareSize(circleLineImage,  (int) (0.5 * screenWidth));
        setSquareSize(progressImage,  (int) (0.8 * screenWidth));
        circleRadius =  (int) (0.3 * screenWidth);
        deviceCircle.setRadius(circleRadius);
    }

    private void setClickListeners() {
        logoButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        deviceCircle.setListener(this);
    }

    private void loadAnimations(Context context) {
        logoAnimation = AnimationUtils.loadAnimation(context,
                R.anim.divice_search_01);
        scanButtonAnimation = AnimationUtils.loadAnimation(context,
                R.anim.device_search_02);
        translucentAnimation = AnimationUtils.loadAnimation(context,
                R.anim.anim_alpha_from_0_to_5);
        progressAlphaAnimation = AnimationUtils.loadAnimation(context,
                R.anim.anim_alpha_from_0_to_1);
        progressAnimation = AnimationUtils.loadAnimation(context,
                R.anim.divice_search_04);
        circleLineAnimation = AnimationUtils.loadAnimation(context,
                R.anim.device_search_circle_line);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Close starts the slide-out, whose end pops the back stack. It also stops the progress
        // image and clears the list at once, without waiting for the slide to finish.
        if (id == R.id.ib_close) {
            startPageSlideOut();
            resetProgressImage();
            clearDeviceList();
        } else if (id == R.id.search_logo_btn) {
            handleScanButtonClick();
        } else if (id == R.id.search_device_btn) {
            handleScanButtonClick();
        }
    }

    private void handleScanButtonClick() {
        AppLog.debug(TAG, "FragmentDeviceSearch btnClickStateJudge");
        switch (scanState) {
            // A click during a scan is ignored.
            case STATE_SCANNING:
                break;
            // A finished scan falls through into the idle branch, so it restarts with a cleared
            // list and a new animation. From idle the state stays idle here until
            // onScanStateChanged(true) sets scanning.
            case STATE_SCAN_DONE:
                // Switch directly to "scanning" state
                scanState = STATE_SCANNING;
            case STATE_IDLE:
                resetProgressImage();
                clearDeviceList();
                startScan();
                break;
        }
    }

    @Override
    public void onScanStateChanged(boolean scanning) {
        AppLog.debug(TAG, "FragmentDeviceSearch onScanStateChange started = "
                + scanning);
        // The state changes here, and the tips are refreshed from it below.
        if (scanning) {
            scanState = STATE_SCANNING;
        } else {
            // The empty check uses the controller's car map, not deviceMap; updateTips repeats the
            // same reset when deviceMap is empty.
            if (manager.getCars().size() == 0) {
                logoButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.search_x));
                resetProgressImage();
            }
            scanState = STATE_SCAN_DONE;
        }
        updateTips();
    }

    @Override
    public void onCarSelected(SelfBalancingCar device) {
        AppLog.debug(TAG, "FragmentDeviceSearch onSelectedDeviceChanged");
        // A null selection changes nothing.
        if (device != null) {
            selectedDevice = device;
            DeviceCircle.DeviceInformation information = new DeviceCircle.DeviceInformation(
                    device.getId(), device.getName(), true);
            // The new current device is stored and drawn as online before the loop.
            deviceMap.put(device.getId(), information);
            deviceCircle.updateDevice(information);

            // put only replaces values of keys already present, so the key set is not structurally
            // changed while it is iterated. Each other entry that was online is stored and drawn
            // as offline.
            for (String key : deviceMap.keySet()) {
                if (deviceMap.get(key).online && !key.equals(device.getId())) {
                    DeviceCircle.DeviceInformation offlineInformation = new DeviceCircle.DeviceInformation(
                            deviceMap.get(key).key, deviceMap.get(key).label,
                            false);
                    deviceMap.put(offlineInformation.key, offlineInformation);
                    // After the put above, this lookup returns the offline copy, so the circle
                    // draws the car as offline.
                    deviceCircle.updateDevice(deviceMap.get(key));
                }
            }
            updateDeviceListArrow();
        }
    }

    @Override
    public void onCarUpdate(SelfBalancingCar device, int state, Object value) {
        AppLog.debug(TAG, "FragmentDeviceSearch onDeviceUpdate");
        // Cars without an id or a name are skipped. For any other car, information marks the car
        // online only when its connection state is 3.
        if ((device == null) || TextUtils.isEmpty(device.getId()) || TextUtils.isEmpty(device.getName())) {
            // Skip wrong device
            return;
        }
        DeviceCircle.DeviceInformation information = new DeviceCircle.DeviceInformation(
                device.getId(), device.getName(), device.getConnectionState() == 3 ? true : false);
        switch (state) {
            case 10000: // connection state changed
                // For attribute 10000, value must be a non-null Integer. Value 1 draws and stores
                // the car, 0 removes it from the circle and the map, 3 stores it and slides out,
                // and any other value changes nothing.
                int connectState = (Integer) value;
                switch (connectState) {
                    case 1:
                        deviceCircle.updateDevice(information);
                        addDevice(information);
                        break;
                    case 0:
                        deviceCircle.removeDevice(device.getId());
                        removeDevice(information);
                        break;
                    case 3: // connected
                        logoButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.icon_scan_success));
                        addDevice(information);
                        startPageSlideOut();
                        break;
                    default:
                        break;
                }
                break;
            default:
                // Any other attribute only redraws the car on the circle; deviceMap is left as it
                // is.
                deviceCircle.updateDevice(information);
                break;
        }
        // The arrow and tips are refreshed after every accepted update, even one whose connection
        // value was ignored.
        updateDeviceListArrow();
        updateTips();
    }

    private void setSquareSize(View view, int size){
        // The size becomes a centered square that replaces the view's previous layout params.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size,size);
        layoutParams.gravity = Gravity.CENTER;
        view.setLayoutParams(layoutParams);
    }

    private void resetProgressImage() {
        // Clearing the animation alone would leave the image drawn, so its alpha is also set to 0
        // to hide it.
        progressImage.clearAnimation();
        progressImage.setAlpha(0.0f);
    }

    private void startProgressAnimation() {
        // A linear interpolator runs the progress animation at a constant rate instead of easing
        // in and out.
        progressAnimation.setInterpolator(new LinearInterpolator());
        progressImage.startAnimation(progressAnimation);
    }


    private void initAvailableDevices() {
        AppLog.debug(TAG, "FragmentDeviceSearch initAvailableDevices");
        availableDevices = new ArrayList<DeviceCircle.DeviceInformation>();
        // Only a selected car in state 3 is pre-added, both to the circle list and to deviceMap,
        // so the arrow can show before any scan.
        if (selectedDevice != null && selectedDevice.getConnectionState() == 3) {
            availableDevices.add(new DeviceCircle.DeviceInformation(selectedDevice.getId(), selectedDevice
                    .getName(),true));
            deviceMap.put(selectedDevice.getId(), new DeviceCircle.DeviceInformation(
                    selectedDevice.getId(), selectedDevice.getName(), true ));
        }
        deviceCircle.addDevices(availableDevices);
    }

    /**
     * Start scan animation
     */
    private void startScan() {
        AppLog.debug(TAG, "FragmentDeviceSearch startScan");
        // The sequence runs as follows. The scan button's animation starts, its start launches the
        // line, logo, translucent and progress-fade animations, and its end hides the scan button
        // and starts the progress animation.
        logoButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.search_a));
        scanButton.startAnimation(scanButtonAnimation);
        scanButtonAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                circleLineImage.startAnimation(circleLineAnimation);
                logoButton.startAnimation(logoAnimation);
                translucentCircleImage.startAnimation(translucentAnimation);
                progressImage.startAnimation(progressAlphaAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The scan button is hidden once its animation has played.
                scanButton.setVisibility(View.GONE);
                startProgressAnimation();
            }
        });

        circleLineAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                circleLineImage.setAlpha(1.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                circleLineAnimation.setFillAfter(true);
            }
        });

        logoAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                logoButton.setAlpha(1.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        translucentAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                translucentCircleImage.setAlpha(0.5f);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                translucentAnimation.setFillAfter(true);
            }
        });

        progressAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                progressImage.setAlpha(1.0f);
                // The car service starts and the scan begins when the progress fade begins, not
                // when the button is clicked.
                activity.startCarService();
                manager.startScan();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    @Override
    public void onDeviceClick(DeviceCircle.DeviceInformation information) {
        // The click is tracked before the branch, so it is counted whether or not a new selection
        // follows.
        Analytics.trackEvent(ApplicationMain.getInstance()
                        .getApplicationContext(),
                "car_click_connect");
        // Clicking the device that is already current and in state 3 just leaves the page. Any
        // other device goes to selectCar by its id.
        if (manager.getSelectedCar() != null && manager.getSelectedCar().getId().equals(
                information.key)
                && manager.getSelectedCar().getConnectionState() == 3) {
            // Already connected
            startPageSlideOut();
        } else {
            // Selection goes by the car's id key, and the controller is asked to select it.
            manager.selectCar(information.key);
        }
    }

    private void clearDeviceList() {
        AppLog.debug(TAG, "FragmentDeviceSearch cleanDevice");
        // The counter is reset and then incremented once for the selected car, if the controller
        // still lists it, so it ends at 0 or 1.
        deviceCircle.deviceCount = 0;
        // After this, deviceMap holds at most the selected car, marked online only when its state
        // is 3.
        deviceMap.clear();
        // With no selection, every listed car is removed from the circle. With a selection, all
        // cars except the selected one are removed.
        for (Map.Entry<String, SelfBalancingCar> deviceEntry : manager.getCars().entrySet()) {
            if (selectedDevice == null){
                deviceCircle.removeDevice(deviceEntry.getKey());
            }
            if (selectedDevice != null) {
                if (!selectedDevice.getId().equals(deviceEntry.getKey())) {
                    deviceCircle.removeDevice(deviceEntry.getKey());
                } else {
                    deviceCircle.deviceCount++;
                        DeviceCircle.DeviceInformation information = new DeviceCircle.DeviceInformation(
                            selectedDevice.getId(), selectedDevice.getName(),
                            selectedDevice.getConnectionState() == 3 ? true : false);
                    deviceMap.put(deviceEntry.getKey(), information);
                }

            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true so the caller treats the back press as handled here after popping this
        // page.
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    private void startPageSlideOut() {
        // The slide goes upward by a fraction of the screen height; for example, a height of 1920
        // gives -115.5 px.
        float height = 0f - 0.06015625f * screenHeight;
        AppLog.debug(TAG, "FragmentDeviceSearch startPageChange height = "
                + height);
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f,
                0f, height);
        translateAnimation.setDuration(1000);
        translateAnimation.setFillAfter(true);
        translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // One alpha animation object is started on both the tip view and the main frame, so the
        // two fade together.
        Animation alphaAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.device_search_tip);
        getView().findViewById(R.id.ll_logo).startAnimation(translateAnimation);
        getView().findViewById(R.id.ll_search_tip).startAnimation(alphaAnimation);
        getView().findViewById(R.id.main_fr).startAnimation(alphaAnimation);
        alphaAnimation.setFillAfter(true);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the slide ends, the back stack is popped through onBackPressed.
                onBackPressed();
            }
        });
    }

    private void updateDeviceListArrow() {
        AppLog.debug(TAG, "FragmentDeviceSearch adjustDeviceList");
        // The arrow is looked up through getView on each call, so the view must exist whenever
        // this runs.
        ImageView arrowImg = (ImageView) getView().findViewById(R.id.iv_device_list_arrow);
        if (deviceMap.size() > 0){
            arrowImg.setVisibility(View.VISIBLE);
            // A fresh click listener is attached each time the arrow becomes visible; a later call
            // replaces the earlier one.
            arrowImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeviceList();
                }
            });
        } else {
            arrowImg.setVisibility(View.GONE);
        }
    }

    private void addDevice(DeviceCircle.DeviceInformation information) {
        AppLog.debug(TAG, "FragmentDeviceSearch addDeviceInformation");
        if (information != null) {
            // Remove and then put leaves one entry per id, holding the newest information.
            deviceMap.remove(information.key);
            deviceMap.put(information.key,information);
        }
    }

    private void removeDevice(DeviceCircle.DeviceInformation information) {
        AppLog.debug(TAG, "FragmentDeviceSearch removeDeviceInformation");
        if (information != null) {
            if (deviceMap.containsKey(information.key)) {
                deviceMap.remove(information.key);
            }
        }
    }

    private void showDeviceList() {
        AppLog.debug(TAG, "FragmentDeviceSearch showDeviceList");
        // The dialog receives a snapshot of the map's values. Their order follows HashMap
        // iteration, which is not guaranteed to be stable.
        List<DeviceCircle.DeviceInformation> deviceList = new ArrayList<>();
        for (String key : deviceMap.keySet()) {
            deviceList.add(deviceMap.get(key));
        }
        DialogForDeviceList dialogForDeviceList = new DialogForDeviceList();
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceMap", (Serializable)deviceList);
        dialogForDeviceList.setArguments(bundle);
        dialogForDeviceList.show(this.getFragmentManager(),"DialogForDeviceList");
        dialogForDeviceList.setItemSelectListener(this);
    }

    @Override
    public void onDeviceSelected(String key){
            // Uses the same rule as onDeviceClick: a selected car with this key in state 3 slides
            // the page out; anything else asks the controller to select it.
            if (manager.getSelectedCar() != null && manager.getSelectedCar().getId().equals(
                    key) && manager.getSelectedCar().getConnectionState() == 3) {
                // Already connected
                startPageSlideOut();
            } else {
                manager.selectCar(key);
                AppLog.error(TAG,"onClick device");
            }
    }
    private void updateTips() {
        AppLog.debug(TAG, "FragmentDeviceSearch updateTips");
        TextView tips = (TextView)getView().findViewById(R.id.gistTv);
        // For example, while scanning, two stored cars show search_yes and none show searching.
        // When the scan is done and nothing is stored, the page shows search_no, the search_x logo
        // and a stopped progress image. When it is done and cars are stored, the text stays
        // unchanged.
        switch (scanState) {
            case STATE_SCANNING:
                if (deviceMap.size() > 0){
                    tips.setText(R.string.search_tips_search_yes);
                } else {
                    tips.setText(R.string.search_tips_searching);
                }
                break;
            case STATE_IDLE:
                tips.setText(R.string.search_tips_default);
                break;
            case STATE_SCAN_DONE:
                if (deviceMap.size() <=0 ) {
                    tips.setText(R.string.search_tips_search_no);
                    logoButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.search_x));
                    resetProgressImage();
                }
                break;
            default:
                break;
        }
    }
}
