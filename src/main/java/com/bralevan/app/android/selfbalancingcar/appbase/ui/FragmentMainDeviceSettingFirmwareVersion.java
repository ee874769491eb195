package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.activity.BaseActivtiy;

import unnamed.FirmwareUpdateChecker;
import unnamed.FirmwareUpdateDialog;
import unnamed.IntHolder;
import unnamed.OkCancelDialog;
import unnamed.OkDialog;
import unnamed.SelfBalancingCar;
import unnamed.TaskController;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the connected car's firmware version and offers an update check. It listens for car
 * updates only while started.
 */
public class FragmentMainDeviceSettingFirmwareVersion extends BaseActivtiy implements View.OnClickListener, TaskController.TaskListener {

    public static final String TAG = "FragmentMainDeviceSettingFirmwareVersion";
    private TaskController manager;
    private SelfBalancingCar device;

    private View backButton;
    private TextView backTextView;
    private TextView titleView;
    private Button checkUpdateButton;
    private int screenWidth;
    private ImageView iconView;
    private ImageView circleView;
    private final float iconScale = 0.3f;
    private final float circleScale = 0.4f;
    private String model;

    private static final int INITIAL_STATE = 0;

    /**
     * Registers for events before wiring the views. Registration lasts until onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_device_setting_firmware_version);
        manager = ActivityMain.carController;
        EventBus.getDefault().register(this);
        initViews();
        initListeners();
    }

    @Override
    protected void initViews() {
        backButton = findViewById(R.id.action_bar_button_back);
        backTextView = (TextView) findViewById(R.id.action_bar_text_back);
        titleView = (TextView) findViewById(R.id.action_bar_title);
        titleView.setText(getString(R.string.label_firmware_update));
        checkUpdateButton = (Button) findViewById(R.id.btn_check_update);
        // Icon and ring are sized from the screen width. On a 1080 px wide display the icon is 324
        // px square (0.3) and the ring 432 px (0.4).
        screenWidth = getScreenWidth();
        iconView = (ImageView) findViewById(R.id.iv_icon);
        FrameLayout.LayoutParams iconParam = (FrameLayout.LayoutParams) iconView.getLayoutParams();
        iconParam.height = (int) (screenWidth * iconScale);
        iconParam.width = (int) (screenWidth * iconScale);
        iconView.setLayoutParams(iconParam);

        circleView = (ImageView) findViewById(R.id.iv_circle);
        FrameLayout.LayoutParams circleParams = (FrameLayout.LayoutParams) circleView
                .getLayoutParams();
        circleParams.height = (int) (screenWidth * circleScale);
        circleParams.width = (int) (screenWidth * circleScale);
        circleView.setLayoutParams(circleParams);
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        backTextView.setOnClickListener(this);
        checkUpdateButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    /**
     * The current task is re-read on every start, because updates were not delivered while the
     * screen was stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        manager.setListener(this);
        device = manager.getCurrentTask();
        updateDisplay();
    }

    /**
     * A version is shown only for a connected car (state 3). A null or disconnected car shows
     * "unknown" and the default label.
     */
    private void updateDisplay() {
        if (device == null) {
            showUnknownVersion();
        } else if (device.getConnectionState() == 3) {
            showDeviceVersion();
        } else {
            showUnknownVersion();
        }
    }

    private void showUnknownVersion() {
        setTextById(R.id.tv_current_version, getString(R.string.value_unknown));
        setTextById(R.id.tv_label, getString(R.string.label_setting_firmware_default));
    }

    private void showDeviceVersion() {
        this.showVersion(device.getSoftwareVersion(), device.getHardwareVersion());
        model = device.getModel();
    }

    private void showVersion(String softwareVersion, String hardwareVersion) {
        String versionString = FirmwareUpdateChecker.buildVersionString(softwareVersion, hardwareVersion);
        setTextById(R.id.tv_current_version, versionString);
    }

    @Override
    public void onStop() {
        super.onStop();
        manager.removeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.action_bar_button_back
                || viewId == R.id.action_bar_text_back) {
            onBackPressed();
        } else if (viewId == R.id.btn_check_update) {
            // 3: connected
            if (device == null || device.getConnectionState() != 3) {
                showInfoDialog(R.string.desc_no_connected_device);
            } else {
                if (FirmwareUpdateChecker.shouldUpdate(device)) {
                    showUpdateConfirmDialog();
                } else {
                    showInfoDialog(R.string.desc_no_firmware_update);
                }
            }
        }
    }

    private int getScreenWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    private void setTextById(int viewId, String text) {
        TextView textView = (TextView) findViewById(viewId);
        textView.setText(text);
    }

    @Override
    public void onTaskResult(boolean successful) {
    }

    @Override
    public void onTaskStart(SelfBalancingCar device) {
        this.device = device;
        updateDisplay();
    }

    @Override
    public void onTaskUpdate(SelfBalancingCar device, int code, Object obj) {
        // Updates about any car other than the one shown are ignored.
        if (device != this.device) {
            return;
        }
        switch (code) {
            // connection state changed
            case 10000: {
                updateDisplay();
                break;
            }
            // Both codes re-render the version string from the car's current software and hardware
            // values.
            case 10005:
            case 10229: {
                this.showVersion(device.getSoftwareVersion(), device.getHardwareVersion());
            }
            default: {
                break;
            }
        }
    }

    private void showInfoDialog(int msgRes) {
        new OkDialog(this, getString(R.string.label_check_for_firmware_update), getString(msgRes));
    }

    private void showUpdateConfirmDialog() {
        new OkCancelDialog(this, getString(R.string.label_check_for_firmware_update), getString(R.string.desc_firmware_update_confirm));
    }

    private void showFirmwareUpdateDialog() {
        new FirmwareUpdateDialog(this);
    }

    /**
     * Any IntHolder event opens the firmware update dialog, whatever its value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IntHolder obj) {
        showFirmwareUpdateDialog();
    }

}
