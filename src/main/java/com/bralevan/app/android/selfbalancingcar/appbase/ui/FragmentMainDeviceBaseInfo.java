/*
 * Shows the selected car's basic details (model, firmware version, warning code, error code, work
 * mode and lock state), refreshing them from the shared CarController. onStart registers this
 * activity as the controller's listener, reads the selected car, fills every row and then asks the
 * car for its basic-information page. onStop unregisters and asks for the home page. In between,
 * onCarUpdate routes each event by its type code: most codes rewrite a single row, while a
 * connection change rebuilds the whole page. A sleep event blanks the rows and raises a wake-up
 * prompt; mLastMessageId keeps that prompt to one dialog per sleep.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.activity.BaseActivtiy;

import unnamed.ErrorDialog;
import unnamed.AppLog;
import unnamed.SelfBalancingCar;
import unnamed.CarController;

/**
 * Activity that renders the rows and listens to the car controller for changes to the selected
 * car.
 */
public class FragmentMainDeviceBaseInfo extends BaseActivtiy implements CarController.CarListener {
    public static final String TAG = "FragmentMainDeviceBaseInfo";

    private View backView;
    private TextView titleView;

    private SelfBalancingCar mSelectedDevice;
    private ErrorDialog mMessageDialog;
    /**
     * Resource id of the prompt now shown, or -1 when none is shown; showMessage compares against
     * it to skip repeats.
     */
    private int mLastMessageId = -1;
    /**
     * Taken from the static ActivityMain.carController in onCreate, so that field must be set
     * before this activity starts, or setListener in onStart throws a NullPointerException.
     */
    private CarController deviceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_main_device_basic_information);
        deviceManager = ActivityMain.carController;
        // Views are looked up before initListeners and initTitle, which use backView and
        // titleView.
        initViews();
        initListeners();
        initTitle();
    }

    @Override
    protected void initViews() {
        backView = findViewById(R.id.action_bar_button_back);
        titleView = (TextView) findViewById(R.id.action_bar_title);
    }

    @Override
    protected void initListeners() {
        // One listener instance checks the view id, so clicks from any other view are ignored.
        BaseInfoBackClickListener backClickListener = new BaseInfoBackClickListener();
        backView.setOnClickListener(backClickListener);
    }

    @Override
    protected void initTitle() {
        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("titleName");
            // The title comes from the "titleName" extra supplied by whoever started this
            // activity.
            titleView.setText(title);
        }
    }

    class BaseInfoBackClickListener implements View.OnClickListener {

        private BaseInfoBackClickListener() {}

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.action_bar_button_back) {
                // Finishing leads to onStop, which unregisters the listener and sends the car back
                // to its home page.
                FragmentMainDeviceBaseInfo.this.finish();
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // mSelectedDevice is assigned before the page request below because onCarUpdate drops
        // updates from any device other than mSelectedDevice.
        deviceManager.setListener(this);
        mSelectedDevice = deviceManager.getSelectedCar();
        // Rows are filled from cached car values before the car is asked to switch pages, so the
        // screen shows something at once.
        refreshData();
        if (mSelectedDevice != null) {
            mSelectedDevice.showBasicInformationPage();
        }
    }

    /**
     * 根据状态更新各个视图的数值。
     */
    private void refreshData() {
        AppLog.debug(TAG, " : initData");
        // A missing car and a car that is not connected both end in the same all-unknown display.
        if (mSelectedDevice == null) {
            AppLog.debug(TAG, " : initData mSelectedDevice == null");
            showUnknownValues();
        } else if (mSelectedDevice.getState() == 3) { // 3 表示已连接
            AppLog.debug(TAG, " : initData mSelectedDevice.getState() == State.CONNECTED");
            // Row visibility is only re-applied for a connected car, here and when a model update
            // arrives.
            applyVisibility();
            showDeviceData();
        } else {
            AppLog.debug(TAG, " : initData setEmptyData()");
            showUnknownValues();
        }
    }

    /**
     * 显示所有价值的未知。
     */
    private void showUnknownValues() {
        // Each row gets the same placeholder string, so a blanked page cannot be told apart from a
        // car with no data.
        setModel(getString(R.string.value_unknown));
        setFirmwareVersion(getString(R.string.value_unknown));
        setWarningCode(getString(R.string.value_unknown));
        setErrorCode(getString(R.string.value_unknown));
        setWorkMode(getString(R.string.value_unknown));
        setState(getString(R.string.value_unknown));
    }

    /**
     * 根据configure信息显示相关的opticon信息
     */
    private void applyVisibility() {
        applyStateVisibility();
        applyWorkModeVisibility();
    }

    private void applyStateVisibility() {
        // Reads the private "app.conf" preferences; an absent key defaults to true, so the row
        // stays visible.
        SharedPreferences sp = getSharedPreferences("app.conf", Context.MODE_PRIVATE);
        boolean rowShown = sp.getBoolean("show_state", true);
        // GONE takes the row out of the layout entirely, so the rows below move up.
        findViewById(R.id.layout_state).setVisibility(rowShown ? View.VISIBLE : View.GONE);
    }

    private void applyWorkModeVisibility() {
        SharedPreferences sp = getSharedPreferences("app.conf", Context.MODE_PRIVATE);
        boolean rowShown = sp.getBoolean("show_work_mode", true);
        findViewById(R.id.layout_work_mode).setVisibility(rowShown ? View.VISIBLE : View.GONE);
    }

    private void setModel(String model) {
        setTextById(R.id.value_model, model);
    }

    private void setTextById(int idOfView, String text) {
        // Looks the view up on every call; the id must name a TextView in the current layout, or
        // the cast fails.
        TextView tv = (TextView) findViewById(idOfView);
        tv.setText(text);
    }

    private void setFirmwareVersion(String version) {
        setTextById(R.id.value_firmware_version, version);
    }

    private void setWarningCode(String warningCode) {
        setTextById(R.id.value_warning_code, warningCode);
    }

    private void setErrorCode(String errorCode) {
        setTextById(R.id.value_error_code, errorCode);
    }

    private void setWorkMode(String workMode) {
        setTextById(R.id.value_work_mode, workMode);
    }

    private void setState(String state) {
        setTextById(R.id.value_state, state);
    }

    private void showDeviceData() {
        AppLog.debug(TAG, " : setData = " + mSelectedDevice.getModel());
        // Each raw getter value passes through a formatter that turns empty, -1 or null into the
        // unknown placeholder.
        setModel(textOrUnknown(mSelectedDevice.getModel()));
        setFirmwareVersion(firmwareOrUnknown(mSelectedDevice.getFirmwareVersion()));
        setWarningCode(warningCodeText(mSelectedDevice.getWarningCode()));
        setErrorCode(errorCodeText(mSelectedDevice.getErrorCode()));
        setWorkMode(workModeText(mSelectedDevice.getWorkMode()));
        setState(stateText(mSelectedDevice.getLockState()));
    }

    /**
     * 如果获取不到值返回一个默认值
     */
    private String textOrUnknown(String data) {
        // Example: null or "" gives the placeholder; "X1" is returned unchanged.
        if (data == null || data.length() == 0) {
            return getString(R.string.value_unknown);
        } else {
            return data;
        }
    }

    /**
     * 返回String类型的设备版本
     */
    private String firmwareOrUnknown(String data) {
        if (data == null || data.length() == 0) {
            return getString(R.string.value_unknown);
        } else {
            // A non-empty version is inserted into the value_device_version format string rather
            // than shown bare.
            return getString(R.string.value_device_version, data);
        }
    }


    /**
     * 返回String类型的设备错误信息
     */
    private String errorCodeText(int code) {
        // -1 marks an unknown code; any other value, including 0, is shown as its decimal text.
        return code == -1 ? getString(R.string.value_unknown) : "" + code;
    }


    /**
     * 返回String类型的设备警告类型
     */
    private String warningCodeText(int code) {
        return code == -1 ? getString(R.string.value_unknown) : "" + code;
    }


    /**
     * 返回String类型的设备工作模式
     */
    private String workModeText(SelfBalancingCar.WorkMode workMode) {
        if (workMode == null) {
            return getString(R.string.value_unknown);
        } else {
            // Each listed mode maps to its own localized label.
            switch (workMode) {
                case IDLE:
                    return getString(R.string.work_mode_idle);
                case RIDE:
                    return getString(R.string.work_mode_ride);
                case POWER_ASSISTED:
                    return getString(R.string.work_mode_power_assisted);
                case REMOTE_CONTROL:
                    return getString(R.string.work_mode_remote_control);
            }
        }
        return null;
    }


    /**
     * 返回String类型的设备锁定状态
     */
    private String stateText(Boolean isLocked) {
        // A null Boolean is checked before unboxing; true shows the locked label and false the
        // unlocked label.
        return isLocked == null ? getString(R.string.value_unknown)
                : isLocked ? getString(R.string.state_locked) : getString(R.string.state_unlocked);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Listening stops first, so events raised by the page switch below are not delivered to
        // this stopped activity.
        deviceManager.removeListener(this);
        if (mSelectedDevice != null) {
            mSelectedDevice.showHomePage();
        }
    }

    @Override
    public void onCarSelected(SelfBalancingCar device) {
        // A null device is accepted: refreshData then shows unknown values and no page is
        // requested.
        mSelectedDevice = device;
        refreshData();
        if (mSelectedDevice != null) {
            mSelectedDevice.showBasicInformationPage();
        }
    }

    @Override
    public void onScanStateChanged(boolean success) {
        //nothing to do
    }

    @Override
    public void onCarUpdate(SelfBalancingCar device, int type, Object data) {
        // Compares references, so events from any other car are dropped, and so is every event
        // while no car is selected.
        if (device != mSelectedDevice) {
            return;
        }
        switch (type) {
            case 10000: // 连接状态改变
                // A connection change re-runs the full refresh, which either fills every row or
                // blanks them all.
                refreshData();
                break;
            case 10200: // 错误码
                // The payload for this code must be an Integer; a different type throws
                // ClassCastException, and null throws on unboxing.
                setErrorCode(errorCodeText((Integer) data));
                break;
            case 10201: // 警告码
                setWarningCode(warningCodeText((Integer) data));
                break;

            case 10202: // 工作模式
                // A null payload here is shown as unknown by workModeText.
                setWorkMode(workModeText((SelfBalancingCar.WorkMode) data));
                break;
            case 10227: // 设备唤醒
                // A null payload would throw when unboxed by the checks below.
                Boolean asleep = (Boolean) data;
                // The prompt is shown only when the model initial is empty or occurs within "S,A",
                // e.g. "S" or "A".
                if (asleep && (TextUtils.isEmpty(mSelectedDevice.getModelInitial()) || "S,A".contains(mSelectedDevice.getModelInitial()))) {
                    showMessage(R.string.error_wakeup_device_first);
                }
                if (asleep) {
                    // Sleep blanks every row; values come back only as later updates or a
                    // connection change arrive.
                    showUnknownValues();
                } else {
                    // Waking closes the prompt but does not refill the rows.
                    dismissMessage();
                    // The prompt is gone, so the next sleep shows it again.
                    mLastMessageId = -1;
                }
                break;
            case 10203: // 锁定状态
                setState(stateText((Boolean) data));
                break;
            case 10224: // 固件版本
                setFirmwareVersion(firmwareOrUnknown((String) data));
                break;
            case 10223: // 型号
                setModel(textOrUnknown((String) data));
                // A model change also re-reads the row-visibility preferences.
                applyVisibility();
                break;
        }
    }

    /**
     * Shows the message dialog.
     */
    private void showMessage(int messageResId) {
        // A repeated message id does nothing, so repeated sleep events do not stack dialogs.
        // Waking clears mLastMessageId, so the next sleep shows the prompt again.
        if (mLastMessageId != messageResId) {
            mLastMessageId = messageResId;
            dismissMessage();
            // The new dialog is kept in mMessageDialog so that dismissMessage can close it later.
            mMessageDialog = new ErrorDialog(this, getString(messageResId));
        }
    }

    /**
     * Closes the message dialog.
     */
    private void dismissMessage() {
        // The null check makes repeat calls harmless, and clearing the field stops a closed dialog
        // from being dismissed twice.
        if (mMessageDialog != null) {
            mMessageDialog.dismiss();
            mMessageDialog = null;
        }
    }
}
