/*
 * Mirrors the selected car's high beam, head light and handlebar light in three checkboxes and
 * toggles them on tap. Car updates set each checkbox from the state it reports. A tap sends the
 * inverse of the car's current state, and a reported failure reverts the checkbox and shows an
 * error dialog, deduplicated by currentErrorRes. Disconnection, selecting another car, or standby
 * clears the checkboxes or closes dialogs, and section visibility comes from app.conf preferences,
 * applied at create and on each connected refresh. This screen receives car updates only between
 * onStart and onStop and does not register with EventBus.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import unnamed.SelfBalancingCar;
import unnamed.SpeedLimitDialog;
import unnamed.CarController;

public class FragmentMainDeviceSettingLightController extends BaseActivtiy implements View.OnClickListener, CarController.CarListener {
    public static final String TAG = "FragmentMainDeviceSettingLightController";
    private CarController manager;
    private SelfBalancingCar device;
    private SpeedLimitDialog lightDialog;
    private HorizontalCalibrationConfirmDialog conditionDialog;
    private HorizontalCalibrationPromptDialog warningDialog;

    private View backButton;
    private CheckBox headLightCheckBox;
    private CheckBox highBeamCheckBox;
    private CheckBox handlebarLightCheckBox;
    private ErrorDialog errorDialog;

    // 上次显示的错误信息的资源
    private int currentErrorRes = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_device_light_controller);
        manager = ActivityMain.carController;
        initViews();
        initListeners();
        // Visibility is applied once here and again in refreshState whenever the car is connected.
        initLayoutVisibility();
    }

    @Override
    protected void initViews() {
        TextView titleView = (TextView) findViewById(R.id.action_bar_title);
        titleView.setText(getString(R.string.label_light_control));
        backButton = findViewById(R.id.action_bar_button_back);
        highBeamCheckBox = (CheckBox) findViewById(R.id.checkbox_high_beam);
        headLightCheckBox = (CheckBox) findViewById(R.id.checkbox_head_light);
        handlebarLightCheckBox = (CheckBox) findViewById(R.id.checkbox_handlebar_light);
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        highBeamCheckBox.setOnClickListener(this);
        headLightCheckBox.setOnClickListener(this);
        handlebarLightCheckBox.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    private void initLayoutVisibility() {
        updateHeadLightVisibility();
        updateHighBeamVisibility();
        updateHandlebarLightVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        manager.setListener(this);
        device = manager.getSelectedCar();
        refreshState();
    }

    @Override
    public void onResume() {
        super.onResume();
        final Context context = ApplicationMain.getInstance().getApplicationContext();
        // The analytics event fires on every resume, not on each light tap.
        Analytics.trackEvent(context, "car_switch_light");
    }

    @Override
    public void onStop() {
        super.onStop();
        manager.removeListener(this);
    }

    @Override
    public void onScanStateChanged(boolean successful) {
    }

    @Override
    public void onCarSelected(SelfBalancingCar device) {
        // Only the car reference changes and dialogs close. The checkboxes keep their values until
        // the next light update or onStart.
        this.device = device;
        //关闭警告弹窗
        dismissDialogs();
    }

    private void dismissDialogs() {
        if (lightDialog != null) {
            lightDialog.dismiss();
            lightDialog = null;
        }
        if (conditionDialog != null) {
            conditionDialog.dismiss();
            conditionDialog = null;
        }
        if (warningDialog != null) {
            warningDialog.dismiss();
            warningDialog = null;
        }
    }

    @Override
    public void onCarUpdate(final SelfBalancingCar device, final int code, final Object obj) {
        if (device != this.device) {
            return;
        }
        switch (code) {
            // connection state changed; 3: connected
            case 10000: {
                // obj is the new connection state. Any state other than 3 closes the dialogs, but
                // the checkboxes are not reset here.
                if (((Integer) obj).intValue() != 3) {
                    dismissDialogs();
                }
                break;
            }
            // error message
            case 10001: {
                // Each failure code shows its own error and reverts the matching checkbox. Other
                // codes are ignored.
                switch ((Integer) obj) {
                    case 20204: {
                        showErrorDialog(R.string.error_head_light_set_fail);
                        toggleCheckBox(R.id.checkbox_head_light);
                        break;
                    }
                    case 20205: {
                        showErrorDialog(R.string.error_handlebar_light_set_fail);
                        toggleCheckBox(R.id.checkbox_handlebar_light);
                        break;
                    }
                    case 20211: {
                        showErrorDialog(R.string.error_high_beam_set_fail);
                        toggleCheckBox(R.id.checkbox_high_beam);
                        break;
                    }
                }
                break;
            }
            case 10204: {
                // 大灯
                AppLog.debug(TAG, "HEAD_LIGHT_STATE 大灯" + obj);
                // A null value unchecks the box, since each setter maps null to false.
                setHeadLightChecked((Boolean) obj);
                break;
            }
            case 10205: {
                // 手把灯
                AppLog.debug(TAG, "HANDLEBAR_LIGHT_STATE 手把灯" + obj);
                setHandlebarLightChecked((Boolean) obj);
                break;
            }
            case 10226: {
                //远光灯
                AppLog.debug(TAG, "HIGH_BEAM_STATE 远光灯" + obj);
                setHighBeamChecked((Boolean) obj);
                break;
            }
            // standby state
            case 10227: {
                boolean isStandby = (Boolean) obj;
                if (isStandby) {
                    if (TextUtils.isEmpty(device.getModelInitial())
                            || "S,A".contains(device.getModelInitial())) {
                        showErrorDialog(R.string.error_wakeup_device_first);
                    }
                }
                if (isStandby) {
                    resetCheckBoxes();
                } else {
                    // Waking closes the wake-up hint dialog opened on standby.
                    dismissErrorDialog();
                    // The hint is gone, so the next standby shows it again.
                    currentErrorRes = -1;
                }
                break;
            }
        }
    }

    @Override
    public void onClick(final View view) {
        int viewId = view.getId();
        if (viewId == R.id.checkbox_high_beam || viewId == R.id.checkbox_head_light || viewId == R.id.checkbox_handlebar_light) {
            // Each tap is a new request, so its hint or error shows even if the last one was the
            // same.
            currentErrorRes = -1;
            // 3: connected
            if (device == null || device.getConnectionState() != 3) {
                showErrorDialog(R.string.error_connect_device_first);
                // A CheckBox flips itself on click, so this undoes the tap while the car cannot
                // take the command.
                toggleCheckBox(view.getId());
            } else {
                if (device.isStandby()) {
                    if (TextUtils.isEmpty(device.getModelInitial())
                            || "S,A".contains(device.getModelInitial())) {
                        showErrorDialog(R.string.error_wakeup_device_first);
                    }
                    // The tapped box is reverted and then all three are cleared. Example: whatever
                    // their state before, all boxes end unchecked.
                    toggleCheckBox(view.getId());
                    resetCheckBoxes();
                } else {
                    if (viewId == R.id.checkbox_high_beam) {
                        // The inverse of the car's reported state is sent, not the checkbox state.
                        // The box is then set from the car's next light update, or reverted by the
                        // failure path.
                        device.setHighBeam(!device.isHighBeam());
                    } else if (viewId == R.id.checkbox_head_light) {
                        device.setHeadLight(!device.isHeadLight());
                    } else if (viewId == R.id.checkbox_handlebar_light) {
                        device.setHandlebarLight(!device.isHandlebarLight());
                    }
                }
            }
        } else if (viewId == R.id.action_bar_button_back) {
            finish();
        }
    }

    private void toggleCheckBox(int viewId) {
        CheckBox checkBox = (CheckBox) findViewById(viewId);
        checkBox.setChecked(!checkBox.isChecked());
    }

    /**
     * A request for the resource already shown is ignored, so repeated standby updates open one
     * dialog. A different resource replaces the current one. A tap on a light and waking from
     * standby forget the last resource.
     */
    private void showErrorDialog(int strId) {
        if (this.currentErrorRes != strId) {
            this.currentErrorRes = strId;
            dismissErrorDialog();
            errorDialog = new ErrorDialog(this, getString(strId));
        }
    }

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    private void refreshState() {
        if (device == null) {
            resetCheckBoxes();
        } else if (device.getConnectionState() == 3) {
            initLayoutVisibility();
            updateCheckBoxes();
        } else {
            resetCheckBoxes();
        }
    }

    private void resetCheckBoxes() {
        setHighBeamChecked(null);
        setHeadLightChecked(null);
        setHandlebarLightChecked(null);
    }

    private void updateCheckBoxes() {
        setHighBeamChecked(device.isHighBeam());
        setHeadLightChecked(device.isHeadLight());
        setHandlebarLightChecked(device.isHandlebarLight());
    }

    private void setHighBeamChecked(Boolean checked) {
        CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox_high_beam);
        // Null, used for the unknown state, shows as unchecked.
        checkBox.setChecked(checked == null ? false : checked);
    }

    private void setHeadLightChecked(Boolean checked) {
        CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox_head_light);
        checkBox.setChecked(checked == null ? false : checked);
    }

    private void setHandlebarLightChecked(Boolean checked) {
        CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox_handlebar_light);
        checkBox.setChecked(checked == null ? false : checked);
    }

    private boolean isLockWidgetShown() {
        // Defaults to false. Without this key, none of the three visibility methods change
        // anything, and each section keeps its visibility from the layout.
        return getSharedPreferences("app.conf", Context.MODE_PRIVATE).getBoolean("show_lock_widget", false);
    }

    private void updateHeadLightVisibility() {
        // A section's visibility changes only when show_lock_widget is true. Otherwise it keeps
        // its current visibility.
        if (isLockWidgetShown()) {
            boolean isShow = getSharedPreferences("app.conf", Context.MODE_PRIVATE).getBoolean(
                    "show_head_light", false);
            findViewById(R.id.layout_head_light).setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    private void updateHighBeamVisibility() {
        if (isLockWidgetShown()) {
            boolean isShow = getSharedPreferences("app.conf", Context.MODE_PRIVATE).getBoolean("show_high_beam_widget", false);
            findViewById(R.id.layout_high_beam).setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    private void updateHandlebarLightVisibility() {
        if (isLockWidgetShown()) {
            // This key defaults to true, while the other two default to false. Example: with
            // show_lock_widget true and no other keys, only the handlebar section is visible.
            boolean isShow = getSharedPreferences("app.conf", Context.MODE_PRIVATE).getBoolean("show_handlebar_light_widget", true);
            findViewById(R.id.layout_handlebar_light).setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }
}
