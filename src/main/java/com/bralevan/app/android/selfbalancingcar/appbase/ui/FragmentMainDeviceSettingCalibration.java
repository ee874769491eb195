/*
 * Shows the selected car's warning code, work mode and lock state, and lets the user lock or
 * unlock it and start horizontal calibration. onCreate registers with EventBus and onDestroy
 * unregisters; car updates arrive only between onStart and onStop, while this screen is the
 * CarController listener. onCarUpdate turns car updates into text and error dialogs, and onClick
 * checks connection and standby before it sends any command. Calibration opens a confirm dialog
 * only while the car reports itself locked, and the alignment command goes out on an OK activity
 * result or an IntHolder OK event. currentErrorRes is shared by the update, click and dialog paths
 * so that the same error is not shown twice.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.activity.BaseActivtiy;

import unnamed.Analytics;
import unnamed.AppLog;
import unnamed.ErrorDialog;
import unnamed.HorizontalCalibrationConfirmDialog;
import unnamed.HorizontalCalibrationPromptDialog;
import unnamed.IntHolder;
import unnamed.SelfBalancingCar;
import unnamed.CarController;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import unnamed.CarModel;

public class FragmentMainDeviceSettingCalibration extends BaseActivtiy implements View.OnClickListener, CarController.CarListener {
    public static final String TAG = "FragmentMainDeviceSettingCalibration";
    /**
     * The only request code onActivityResult acts on. Results for any other code fall to default
     * and are ignored.
     */
    public static final int REQUEST_CODE_CALIBRATION = 1;
    /**
     * Read from the static ActivityMain.carController in onCreate. onStart calls it with no null
     * check, so it must be set before this screen starts.
     */
    private CarController manager;
    /**
     * The selected car. It may be null, and it is replaced in onStart and onCarSelected.
     * onCarUpdate compares by reference, so updates from any other car are dropped.
     */
    private SelfBalancingCar device;

    private View lockLayout;
    private TextView titleView;
    private CheckBox lockCheckBox;
    private View backButton;
    private Button calibrationButton;
    /**
     * The one dialog that showErrorDialog tracks. Dialogs from showMessageDialog are not stored
     * and cannot be dismissed from here.
     */
    private ErrorDialog errorDialog;
    /**
     * Kept so that dismissDialogs can close it when update 10231 reports true.
     */
    private HorizontalCalibrationConfirmDialog calibrationDialog;
    private HorizontalCalibrationPromptDialog promptDialog;

    // 观察上次设置的错误提示
    private int currentErrorRes = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_device_calibration);
        manager = ActivityMain.carController;
        initViews();
        initListeners();
        // Registration lasts from create to destroy, so IntHolder events also reach a stopped
        // screen. The car listener, by contrast, is held only while the screen is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initViews() {
        lockLayout = findViewById(R.id.layout_vehicleLock);
        titleView = (TextView) findViewById(R.id.action_bar_title);
        lockCheckBox = (CheckBox) findViewById(R.id.checkbox_vehicle_lock);
        backButton = findViewById(R.id.action_bar_button_back);
        calibrationButton = (Button) findViewById(R.id.btn_calibration);
        titleView.setText(getString(R.string.label_device_calibration));
    }

    @Override
    protected void initListeners() {
        lockCheckBox.setOnClickListener(this);
        calibrationButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onStart() {
        super.onStart();
        manager.setListener(this);
        // The car is read again on each start because no onCarSelected callback reaches this
        // screen while it is stopped and off the listener.
        device = manager.getSelectedCar();
        refreshState();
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

    /**
     * A result of Activity.RESULT_OK from the calibration request sends the
     * horizontal-alignment command. Any other result only forgets the dialog reference.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug(TAG, "onActivityResult(...)");
        switch (requestCode) {
            case REQUEST_CODE_CALIBRATION: {
                // The reference is dropped whatever the result, so a later dismissDialogs does not
                // touch this dialog.
                calibrationDialog = null;
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        // 水平校准设置的消息
                        device.setHorizontalAlignment(true);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * An IntHolder with value Activity.RESULT_OK (as OkCancelDialog posts) triggers the same
     * alignment command as an OK result. Other values are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IntHolder obj) {
        switch (obj.getValue()) {
            case Activity.RESULT_OK: {
                device.setHorizontalAlignment(true);
                break;
            }
        }
    }


    @Override
    public void onScanStateChanged(boolean successful) {
    }


    @Override
    public void onCarSelected(SelfBalancingCar device) {
        // A null car is allowed. refreshState then shows unknown values, and the basic-information
        // request below is skipped.
        this.device = device;
        refreshState();

        if (this.device != null) {
            this.device.showBasicInformationPage();
        }
    }

    @Override
    public void onCarUpdate(final SelfBalancingCar device, final int code, final Object obj) {
        if (device == this.device) {
            switch (code) {
                // connection state changed
                case 10000: {
                    refreshState();
                    break;
                }
                // lock state
                case 10203: {
                    // A null Boolean is passed through and shown as the unknown text by
                    // lockStateText.
                    setState(lockStateText((Boolean) obj));
                    break;
                }
                // work mode
                case 10202: {
                    setWorkMode(workModeText((SelfBalancingCar.WorkMode) obj));
                    // Besides the text, a work-mode update reapplies the three preference-driven
                    // visibilities.
                    this.updateVisibility();
                    break;
                }
                // warning code
                case 10201: {
                    // The value must be an Integer. -1 shows as unknown, and 9 shows as "9", which
                    // makes setWarningCode open the calibration-success dialog.
                    setWarningCode(formatValue(((Integer) obj).intValue()));
                    break;
                }
                // error message
                case 10001: {
                    switch ((Integer) obj) {
                        case 20207: {
                            showErrorDialog(R.string.error_lock_set_fail);
                            // A CheckBox flips itself on click, so this undoes the user's flip
                            // after the car rejects the lock command.
                            toggleCheckBox(R.id.checkbox_vehicle_lock);
                            break;
                        }

                        case 20208: {
                            // 填装锁车条件设置
                            String lockCondition = getSharedPreferences("app.conf", Context.MODE_PRIVATE)
                                    .getString("lock_condition", CarModel.LockCondition.TYPE_1.name());
                            // The preference holds an enum name and defaults to TYPE_1. valueOf
                            // throws IllegalArgumentException if the stored text names no
                            // constant, and any constant other than the two handled shows no
                            // dialog but still reverts the checkbox.
                            switch (CarModel.LockCondition.valueOf(lockCondition)) {
                                case TYPE_1: {
                                    showErrorDialog(R.string.error_lock_set_condition_fail);
                                    break;
                                }
                                case TYPE_2: {
                                    showErrorDialog(R.string.error_lock_set_condition_fail_2);
                                    break;
                                }
                            }
                            toggleCheckBox(R.id.checkbox_vehicle_lock);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 10225: {
                    showCalibrationPromptDialog();
                    break;
                }
                case 10231: {
                    if ((Boolean) obj) {
                        // Both calibration dialogs close before the wake-up error shows.
                        dismissDialogs();
                        showErrorDialog(R.string.error_wakeup_device_first);
                    }
                    break;
                }
                // standby state
                case 10227: {
                    boolean isStandby = (Boolean) obj;
                    if (isStandby) {
                        // Example: an empty model initial, "S" or "A" shows the hint and "B" does
                        // not. Any substring of "S,A", such as ",", also matches.
                        if (TextUtils.isEmpty(device.getModelInitial())
                                || "S,A".contains(device.getModelInitial())) {
                            showErrorDialog(R.string.error_wakeup_device_first);
                        }
                    }
                    if (isStandby) {
                        // Standby blanks all three values but leaves the lock checkbox as it is.
                        showUnknownValues();
                    } else {
                        // Awake again: the next standby shows the wake-up hint again.
                        currentErrorRes = -1;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.action_bar_button_back) {
            finish();
        } else {
            // 3: connected
            if (device == null || device.getConnectionState() != 3) {
                if (viewId == R.id.checkbox_vehicle_lock) {
                    toggleCheckBox(view.getId());
                }
                // Message dialogs are not deduplicated, so each tap opens a new one.
                showMessageDialog(R.string.error_connect_device_first);
            } else {
                if (device.isStandby()) {
                    if (viewId == R.id.checkbox_vehicle_lock) {
                        toggleCheckBox(view.getId());
                    }
                    // In standby, only an empty model initial or one matching "S,A" gets the
                    // wake-up hint. Any other model gets the connect-first text.
                    if (TextUtils.isEmpty(device.getModelInitial())
                            || "S,A".contains(device.getModelInitial())) {
                        showMessageDialog(R.string.error_wakeup_device_first);
                    } else {
                        showMessageDialog(R.string.error_connect_device_first);
                    }
                } else {
                    if (viewId == R.id.checkbox_vehicle_lock) {
                        final Context context = ApplicationMain.getInstance().getApplicationContext();
                        Analytics.trackEvent(context, "car_switch_lock");
                        // This sends the opposite of the car's reported lock state rather than the
                        // checkbox state. The displayed state then follows the 10203 update. A
                        // failure of this new command is shown even if the last one failed alike.
                        currentErrorRes = -1;
                        device.setLocked(!device.getLockState());
                    } else if (viewId == R.id.btn_calibration) {
                        final Context context = ApplicationMain.getInstance().getApplicationContext();
                        Analytics.trackEvent(context, "car_click_calibration");
                        // Calibration needs the car's reported lock state to be true. Example: an
                        // unlocked car gets the calibration-condition message and no confirm
                        // dialog.
                        if (device.getLockState()) {
                            showCalibrationDialog();
                        } else {
                            showMessageDialog(R.string.error_calibration_condition_fail);
                        }
                    }
                }
            }
        }
    }

    private void toggleCheckBox(int viewId) {
        CheckBox checkBox = (CheckBox) findViewById(viewId);
        // Flips whatever state the checkbox has now. This undoes a user tap only if nothing else
        // has set the checkbox since.
        checkBox.setChecked(!checkBox.isChecked());
    }

    /**
     * Asking again for the resource already shown does nothing, so repeated updates (for example
     * warning code 9 on every refresh) open only one dialog. Any different resource replaces the
     * current one. A new lock command and waking from standby forget the last resource.
     */
    private void showErrorDialog(int strId) {
        if (this.currentErrorRes != strId) {
            this.currentErrorRes = strId;
            dismissErrorDialog();
            errorDialog = new ErrorDialog(this, getString(strId));
        }
    }

    private void showMessageDialog(int strId) {
        // The dialog instance is not kept. Unlike showErrorDialog, nothing here can dismiss it or
        // stop it from repeating.
        new ErrorDialog(this, getString(strId));
    }

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * Live values show only in connection state 3. A null or unconnected car gets unknown text and
     * no visibility update.
     */
    private void refreshState() {
        if (device == null) {
            showUnknownValues();
        } else if (device.getConnectionState() == 3) {
            updateValues();
            updateVisibility();
        } else {
            showUnknownValues();
        }
    }

    private void updateVisibility() {
        updateWorkModeVisibility();
        updateStateVisibility();
        updateLockVisibility();
    }

    private void updateWorkModeVisibility() {
        // All three visibility keys default to true, so a missing key shows its section.
        SharedPreferences sp = getSharedPreferences("app.conf", Context.MODE_PRIVATE);
        boolean isShow = sp.getBoolean("show_work_mode", true);
        View view = findViewById(R.id.layout_work_mode);
        view.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private void updateStateVisibility() {
        SharedPreferences sp = getSharedPreferences("app.conf", Context.MODE_PRIVATE);
        boolean isShow = sp.getBoolean("show_state", true);
        View view = findViewById(R.id.layout_state);
        view.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private void updateLockVisibility() {
        SharedPreferences sp = getSharedPreferences("app.conf", Context.MODE_PRIVATE);
        boolean isShow = sp.getBoolean("show_lock_widget", true);
        lockLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the three text fields change. The checkbox and section visibility keep their last
     * state.
     */
    private void showUnknownValues() {
        setWarningCode(getString(R.string.value_unknown));
        setWorkMode(getString(R.string.value_unknown));
        setState(getString(R.string.value_unknown));
    }

    private void updateValues() {
        setWarningCode(formatValue(device.getWarningCode()));
        setWorkMode(workModeText(device.getWorkMode()));
        setState(lockStateText(device.getLockState()));

        // In refreshState this runs before updateVisibility, so it sees the lock layout's
        // visibility from the layout file or the last update, not the current preference.
        if (View.GONE != this.lockLayout.getVisibility()) {
            lockCheckBox.setChecked(device.getLockState());
        }
    }

    private void setWarningCode(String warningCode) {
        setTextById(R.id.value_warning_code, warningCode);
        // 校准彻底完成;
        if (!TextUtils.isEmpty(warningCode) && "9".equals(warningCode.trim())) {
            showErrorDialog(R.string.calibration_success_and_restart);
        }
    }

    private void setWorkMode(String text) {
        setTextById(R.id.value_work_mode, text);
    }

    private void setState(String text) {
        setTextById(R.id.value_state, text);
    }

    private void setTextById(int viewId, String text) {
        TextView textView = (TextView) findViewById(viewId);
        textView.setText(text);
    }

    private String formatValue(int value) {
        // Only -1 counts as unknown. Any other value, -2 for example, is printed as "-2".
        if (value == -1) {
            return getString(R.string.value_unknown);
        } else {
            return "" + value;
        }
    }

    /**
     * A null mode gives the unknown text. A constant not listed below leaves the text null.
     */
    private String workModeText(SelfBalancingCar.WorkMode workMode) {
        if (workMode == null) {
            return getString(R.string.value_unknown);
        }

        String text = null;
        switch (workMode) {
            case IDLE: {
                text = getString(R.string.work_mode_idle);
                break;
            }
            case POWER_ASSISTED: {
                text = getString(R.string.work_mode_power_assisted);
                break;
            }
            case REMOTE_CONTROL: {
                text = getString(R.string.work_mode_remote_control);
                break;
            }
            case RIDE: {
                text = getString(R.string.work_mode_ride);
                break;
            }
        }
        return text;
    }

    /**
     * Takes a boxed Boolean so that a null from an update maps to the unknown text and does not
     * fail on unboxing.
     */
    private String lockStateText(Boolean state) {
        if (state == null) {
            return getString(R.string.value_unknown);
        }
        if (state.booleanValue()) {
            return getString(R.string.state_locked);
        } else {
            return getString(R.string.state_unlocked);
        }
    }

    private void showCalibrationDialog() {
        // The reference is kept for dismissDialogs and cleared in onActivityResult.
        calibrationDialog = new HorizontalCalibrationConfirmDialog(this);
    }

    private void showCalibrationPromptDialog() {
        promptDialog = new HorizontalCalibrationPromptDialog(this);
    }

    /**
     * Both fields are set to null after dismissal, so repeated calls do nothing.
     */
    private void dismissDialogs() {
        if (calibrationDialog != null) {
            calibrationDialog.dismiss();
            calibrationDialog = null;
        }
        if (promptDialog != null) {
            promptDialog.dismiss();
            promptDialog = null;
        }
    }
}
