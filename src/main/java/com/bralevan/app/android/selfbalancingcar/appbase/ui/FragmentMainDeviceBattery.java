/*
 * Shows the selected car's battery level in one row and keeps it current from CarController
 * events. onStart registers as the listener, reads the selected car, fills the row and then asks
 * the car for its battery page; onStop unregisters and asks for the home page. onCarUpdate handles
 * battery, connection and sleep events for the selected car only. A sleep event blanks the level
 * and raises a wake-up prompt, and mLastMessageId limits that prompt to one per sleep.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.activity.BaseActivtiy;

import unnamed.ErrorDialog;
import unnamed.SelfBalancingCar;
import unnamed.CarController;

public class FragmentMainDeviceBattery extends BaseActivtiy implements CarController.CarListener {
    public static final String TAG = "FragmentMainDeviceBattery";

    private View backView;
    private TextView titleView;

    private SelfBalancingCar mSelectedDevice;
    private ErrorDialog mMessageDialog;
    /**
     * -1 means no prompt is shown; any other value is the resource id of the open prompt.
     */
    private int mLastMessageId = -1;
    /**
     * Comes from the static ActivityMain.carController, so that field must be set before onStart
     * calls setListener on it.
     */
    private CarController  deviceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_device_batter);
        deviceManager = ActivityMain.carController;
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
        BatteryBackClickListener backClickListener = new BatteryBackClickListener();
        backView.setOnClickListener(backClickListener);

    }

    @Override
    protected void initTitle() {
        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("titleName");
            titleView.setText(title);
        }
    }


    class BatteryBackClickListener implements View.OnClickListener {

        private BatteryBackClickListener() {}

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.action_bar_button_back) {
                // Finishing leads to onStop, which unregisters the listener and returns the car to
                // its home page.
                FragmentMainDeviceBattery.this.finish();
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        deviceManager.setListener(this);
        // Assigned before the page request, because onCarUpdate ignores updates from any device
        // other than mSelectedDevice.
        mSelectedDevice = deviceManager.getSelectedCar();
        refreshData();
        if (mSelectedDevice != null) {
            // The row is filled from the cached value before the car is asked for its battery
            // page.
            mSelectedDevice.showBatteryInformationPage();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        deviceManager.removeListener(this);
        if (mSelectedDevice != null) {
            // Listening has already stopped, so events caused by this page switch are not handled
            // here.
            mSelectedDevice.showHomePage();
        }
    }


    /**
     * 获取电池电量，如果获取不到，则返回一个默认值
     */
    private String batteryText(int percent) {
        // Example: -1 gives the placeholder; 57 is inserted into the value_device_battery format
        // string.
        return percent == -1 ? getString(R.string.value_unknown) : getString(R.string.value_device_battery, percent);
    }


    /**
     * 根据状态更新各个视图的数值。
     */
    private void refreshData() {
        // No car and a car that is not connected both show the unknown level.
        if (mSelectedDevice == null) {
            showUnknownBattery();
        } else if (mSelectedDevice.getState() == 3) { // 3 表示已连接
            showBatteryLevel();
        } else {
            showUnknownBattery();
        }
    }

    private void showBatteryLevel() {
        setBatteryText(batteryText(mSelectedDevice.getBatteryPercent()));
    }

    /**
     * 显示未知的电池电量
     */
    private void showUnknownBattery() {
        setBatteryText(getString(R.string.value_unknown));
    }


    private void setBatteryText(String battery) {
        setTextById(R.id.value_battery, battery);
    }

    private void setTextById(int idOfView, String text) {
        TextView tv = (TextView) findViewById(idOfView);
        tv.setText(text);
    }


    @Override
    public void onCarSelected(SelfBalancingCar device) {
        // A null device shows the unknown level and requests no page.
        mSelectedDevice = device;
        refreshData();
        if (mSelectedDevice != null) {
            mSelectedDevice.showBatteryInformationPage();
        }
    }

    @Override
    public void onScanStateChanged(boolean success) {
        //nothing to do
    }

    @Override
    public void onCarUpdate(SelfBalancingCar device, int type, Object data) {
        // Reference comparison: events from other cars, or any event while no car is selected, are
        // dropped.
        if (device != mSelectedDevice) {
            return;
        }
        switch (type) {
            case 10206: // 电量
                // The payload must be a non-null Integer; otherwise the cast or the unboxing
                // throws.
                setBatteryText(batteryText((Integer) data));
                break;
            case 10000: // 连接状态改变
                refreshData();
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
                    // The row stays unknown after waking until the next battery or connection
                    // update arrives.
                    showUnknownBattery();
                } else {
                    dismissMessage();
                    // The prompt is gone, so the next sleep shows it again.
                    mLastMessageId = -1;
                }
                break;
        }
    }

    /**
     * Shows the message dialog.
     */
    private void showMessage(int messageResId) {
        // A repeated message id does nothing until waking clears mLastMessageId.
        if (mLastMessageId != messageResId) {
            mLastMessageId = messageResId;
            dismissMessage();
            // Kept in mMessageDialog so that a later wake event can close it.
            mMessageDialog = new ErrorDialog(this, getString(messageResId));
        }
    }

    /**
     * Closes the message dialog.
     */
    private void dismissMessage() {
        if (mMessageDialog != null) {
            mMessageDialog.dismiss();
            mMessageDialog = null;
        }
    }
}
