/*
 * Settings screen for the car that CarController has selected. onCreate registers with EventBus
 * and as the controller's listener, reads the car and its user max speed, then uses the "app.conf"
 * preferences to set the speed limit range, the calibration label and the light control row. Row
 * clicks are allowed only when the car is connected (state 3) and not in standby. They open
 * dialogs or sub-activities, and the dialogs' input comes back as EventBus events (gear, new name,
 * password change) that are forwarded to the car. Car updates arrive through onCarUpdate and
 * become toasts or error dialogs; onDestroy undoes both registrations.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.activity.BaseActivtiy;

import unnamed.Analytics;
import unnamed.AppLog;
import unnamed.CarModel;
import unnamed.ErrorDialog;
import unnamed.HorizontalCalibrationConfirmDialog;
import unnamed.HorizontalCalibrationPromptDialog;
import unnamed.IntWrapper;
import unnamed.PasswordChangeDialog;
import unnamed.PasswordChangeEvent;
import unnamed.RenameDialog;
import unnamed.SelfBalancingCar;
import unnamed.SpeedLimitDialog;
import unnamed.StringHolder;
import unnamed.CarController;
import unnamed.ToastUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentMainDeviceSetting extends BaseActivtiy implements View.OnClickListener, CarController.CarListener{

	public static final String TAG = "FragmentMainDeviceSetting";
	public static final int REQUEST_CODE_CONFIRM = 1;
	private CarController deviceController;
	private SelfBalancingCar device;
	private HorizontalCalibrationConfirmDialog calibrationConfirmDialog;
	private CarModel.CarType speedAdjustType;
	/**
	 * maxSpeed, minSpeed and speedLimitMode are set only by applySpeedLimitType and stay 0 when
	 * there is no car or the stored type is neither TYPE_1 nor TYPE_2.
	 */
	private float maxSpeed;
	private float minSpeed;
	private float currentSpeed;
	private int speedLimitMode;
	private Toast toast;
	/**
	 * Only the dialog from showMessageDialog is kept here; dialogs from showErrorMessage are not
	 * tracked, so dismissDialog cannot close them.
	 */
	private Dialog dialog;
	/**
	 * Starts at 0, so the first message id passed to showMessageDialog is always shown.
	 */
	private int lastMessageRes;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_device_setting);
		initViews();
		// 注册EventBus
		EventBus.getDefault().register(this);
		deviceController = ActivityMain.carController;
		// The listener is set before the car is read, so the selection that onCarSelected reports
		// and the one stored here come from the same controller.
		deviceController.setListener(this);
		device = deviceController.getSelectedCar();
		// With no car the speed starts at 0, which showSpeedLimitDialog later raises to minSpeed.
		currentSpeed = device != null ? device.getUserMaxSpeed() : 0;

		applySpeedLimitType();
		applyCalibrationType();
		applyLightPrefs();
		refreshLightControl();
	}

	@Override
	protected void initListeners() {}

	private void applyLightPrefs() {
		checkLightPrefs();

	}

	@Override
	protected void initExtras() {
	}

	@Override
	protected void initViews() {
		final TextView title = (TextView) findViewById(R.id.action_bar_title);
		title.setText(getString(R.string.label_device_setting));

		final View backButton = findViewById(R.id.action_bar_button_back);
		final View speedLimit = findViewById(R.id.layout_speed_limit);
		final View calibrationLayout = findViewById(R.id.layout_calibration);
		final View blueNameLayout = findViewById(R.id.layout_blue_name);
		final View lightControl = findViewById(R.id.layout_light_control);
		final View bluePasswordLayout = findViewById(R.id.layout_blue_password);
		final View firmwareVersion = findViewById(R.id.layout_firmware_update);
		backButton.setOnClickListener(this);
		speedLimit.setOnClickListener(this);
		calibrationLayout.setOnClickListener(this);
		blueNameLayout.setOnClickListener(this);
		lightControl.setOnClickListener(this);
		bluePasswordLayout.setOnClickListener(this);
		firmwareVersion.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void checkLightPrefs() {
		// Any one of the three flags makes the light control row visible; this method only ever
		// shows the row, never hides it.
		final boolean headlightShown = getSharedPreferences("app.conf", Context.MODE_PRIVATE)
				.getBoolean("show_head_light", false);
		final boolean highbeamShown = getSharedPreferences("app.conf", Context.MODE_PRIVATE)
				.getBoolean("show_high_beam_widget", false);
		final boolean handlebarShown = getSharedPreferences("app.conf", Context.MODE_PRIVATE)
				.getBoolean("show_handlebar_light_widget", false);
		if (headlightShown || highbeamShown || handlebarShown) {
			findViewById(R.id.lightControl).setVisibility(View.VISIBLE);
		}
	}

	private void applySpeedLimitType() {
		if (device != null) {
			// Enum.valueOf throws IllegalArgumentException if the stored string is not a CarType
			// constant name; a missing key falls back to TYPE_1.
			final CarModel.CarType speedAdjustType = CarModel.CarType.valueOf(getSharedPreferences(
					"app.conf", Context.MODE_PRIVATE).getString("show_speed_adjustment_feature",
							CarModel.CarType.TYPE_1.name()));
			final TextView title = (TextView) findViewById(R.id.label_speed_adjustment);
			this.speedAdjustType = speedAdjustType;
			switch (speedAdjustType) {
			case TYPE_1:
				title.setText(R.string.label_device_speed_limit_set);
				// TYPE_1 gives a fixed range of 6 to 17 with mode 1.
				maxSpeed = 17f;
				minSpeed = 6f;
				speedLimitMode = 1;
				break;

			case TYPE_2:
				title.setText(R.string.label_device_speed_limit_set_1);
				// For TYPE_2, a non-R3H car with lift speed support gets 1 to 16, and an R3H car
				// with it gets 0 to 12.
				if (device.isModelR3H()) {
					minSpeed = 0f;
					maxSpeed = 11f;
				} else {
					minSpeed = 1f;
					maxSpeed = 15f;
				}
				if (device.isLiftSpeedSupported()) {
					maxSpeed += 1;
				}
				speedLimitMode = 2;
				break;

			default:
				break;
			}
		}
	}

	private void applyCalibrationType() {
		// Runs even without a car, and valueOf has the same exception rule as in
		// applySpeedLimitType.
		final CarModel.CalibrationType calibrationType = CarModel.CalibrationType.valueOf(getSharedPreferences(
				"app.conf", Context.MODE_PRIVATE).getString("show_calibration_feature",
						CarModel.CalibrationType.TYPE_1.name()));
		final TextView title = (TextView) findViewById(R.id.label_calibration);
		switch (calibrationType) {
		case TYPE_1:
		case TYPE_2:
			title.setText(R.string.label_device_calibration);
			break;

		case TYPE_3:
		case TYPE_4:
			title.setText(R.string.label_device_calibration_2);
			break;

		default:
			break;
		}
	}

	private void refreshLightControl() {
		final SharedPreferences prefs = getSharedPreferences("app.conf", Context.MODE_PRIVATE);
		final boolean highbeamShown = prefs.getBoolean(
				"show_high_beam_widget", false);
		final boolean headlightShown = prefs.getBoolean("show_head_light", false);
		final boolean handlebarShown = prefs.getBoolean(
				"show_handlebar_light_widget", false);

		// Same flags as checkLightPrefs, but this check also requires a selected car.
		if (device != null && (highbeamShown || headlightShown || handlebarShown)) {
			findViewById(R.id.lightControl).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 反注册EventBus
		EventBus.getDefault().unregister(this);

		deviceController.removeListener(this);
	}

	@Override
	public void onScanStateChanged(final boolean successful) {
	}

	@Override
	public void onCarSelected(final SelfBalancingCar device) {
		// Any dialog waiting for calibration confirmation belongs to the previous car, so it is
		// closed.
		this.device = device;
		dismissCalibrationConfirmDialog();
	}

	private void dismissCalibrationConfirmDialog() {
		if (calibrationConfirmDialog != null) {
			calibrationConfirmDialog.dismiss();
			calibrationConfirmDialog = null;
		}
	}

	@Override
	public void onCarUpdate(final SelfBalancingCar device, final int type,
			final Object param) {
		// Reference comparison: updates about any car other than the stored one are ignored.
		if (device != this.device) {
			return;
		}

		switch (type) {
		case 10000:
			// A value of 3 reapplies the speed and calibration labels; any other value closes the
			// calibration confirm dialog.
			if((Integer)param==3){
				applySpeedLimitType();
				applyCalibrationType();
			}else{
				dismissCalibrationConfirmDialog();
			}
			break;
		case 10001: {
			// Unlisted error codes do nothing. 20109 is the only code routed through
			// showMessageDialog, so a repeated name failure is not shown twice in a row.
			switch (((Integer) param).intValue()) {
			case 20200:
			case 20203: {
				showErrorMessage(R.string.error_speed_limit_set_fail);
				break;
			}
			case 20210: {
				showErrorMessage(R.string.error_speed_limit_set_condition_fail);
				break;
			}
			case 20206: {
				showErrorMessage(R.string.error_calibration_fail);
				break;
			}
			case 20212: {
				showErrorMessage(R.string.error_password_new_value_same);
				break;
			}
			case 20105: {
				showErrorMessage(R.string.error_password_change_fail);
				break;
			}
			case 20106: {
				showErrorMessage(R.string.error_password_change_fail_partially);
				break;
			}
			case 20107: {
				showErrorMessage(R.string.error_password_change_old_password_wrong_value);
				break;
			}
			case 20108: {
				showErrorMessage(R.string.error_password_change_new_password_wrong_value);
				break;
			}
			case 20110: {
				showErrorMessage(R.string.error_name_set_wrong_value);
				break;
			}
			case 20109: {
				showMessageDialog(R.string.error_name_set_fail);
				break;
			}
			case 20209: {
				showErrorMessage(R.string.setting_failed);
				break;
			}
			}
		}
		break;
		case 10231: {
			// True closes the confirm dialog and asks the user to wake the device. False closes the
			// stored dialog.
			if ((Boolean) param) {
				dismissCalibrationConfirmDialog();
				showErrorMessage(R.string.error_wakeup_device_first);
				break;
			}
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			break;
		}
		case 10004: {
			ToastUtils.showShortToast(ApplicationMain.getInstance(),
					R.string.setting_success);
			break;
		}
		case 10210: {
			// The payload must be a Float; it becomes the value that the next speed limit dialog
			// starts from.
			currentSpeed = (Float)param;
			ToastUtils.showShortToast(ApplicationMain.getInstance(),
					R.string.setting_success);
			break;
		}
		case 10223: {
			// Refreshes everything derived from the car and the preferences; the light row can be
			// shown here but not hidden.
			currentSpeed = device.getUserMaxSpeed();
			applySpeedLimitType();
			applyCalibrationType();
			applyLightPrefs();
			break;
		}

		case 10227: {

			// The payload must be a Boolean. Leaving standby closes only the stored message
			// dialog.
			final boolean standby = (Boolean) param;
			// Only standby shows the wake-up message, for an empty model initial or one that
			// contains() finds in "S,A", for example "S", "A" or "S,A".
			if (standby
					&& (TextUtils.isEmpty(device.getModelInitial())
							|| "S,A".contains(device.getModelInitial()))) {
				showErrorMessage(R.string.error_wakeup_device_first);
				dismissCalibrationConfirmDialog();
			}
			if (!standby) {
				dismissDialog();
			}

		}
		break;

		default:
			break;
		}
	}

	@Override
	public void onClick(final View view) {
		final int viewId = view.getId();
		if (viewId == R.id.action_bar_button_back) {
			onBackPressed();
		} else if (device != null
				&& device.getConnectionState() == 3) {
			if (device.isStandby()) {
				if (!TextUtils.isEmpty(device.getModelInitial())
						&& !"S,A".contains(device.getModelInitial())) {
					showErrorMessage(R.string.error_connect_device_first);
				} else {
					showErrorMessage(R.string.error_wakeup_device_first);
				}
			} else if (viewId == R.id.layout_speed_limit) {
				// The speed limit dialog opens in power-assisted mode or when the detected car
				// type is not TYPE_1; otherwise the condition error is shown.
				if (device.getWorkMode() == SelfBalancingCar.WorkMode.POWER_ASSISTED
						|| CarModel.detectCarType(view.getContext(), device) != CarModel.CarType.TYPE_1) {
					showSpeedLimitDialog();
				} else {
					showErrorMessage(R.string.error_speed_limit_set_condition_fail);
				}
			}  else if (viewId == R.id.layout_calibration) {
				startSubPage(FragmentMainDeviceSettingCalibration.class,
						"FragmentMainDeviceSettingCalibration");

			} else if (viewId == R.id.layout_light_control) {
				startSubPage(FragmentMainDeviceSettingLightController.class,
						"FragmentMainDeviceSettingLightController");
			} else if (viewId == R.id.layout_blue_name) {
				showBlueNameDialog();
			} else if (viewId == R.id.layout_blue_password) {
				showBluePasswordDialog();
			} else if(viewId == R.id.layout_firmware_update){
				startSubPage(FragmentMainDeviceSettingFirmwareVersion.class,
						"FragmentMainDeviceSettingFirmwareVersion");
			}
		} else {
			showErrorMessage(R.string.error_connect_device_first);
		}
	}



	/**
	 * The "titleName" extra carries the sub-page's class name string, and the fade animations
	 * replace the default activity transition.
	 */
	private void startSubPage(final Class targetClass, final String titleName) {
		final Intent intent = new Intent(FragmentMainDeviceSetting.this,
				targetClass);
		intent.putExtra("titleName", titleName);
		FragmentMainDeviceSetting.this.startActivity(intent);
		FragmentMainDeviceSetting.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void showMessageDialog(final int messageId) {

		// A message id equal to the last one is dropped until a different id has been shown or a
		// new name is sent.
		if (lastMessageRes != messageId) {
			lastMessageRes = messageId;
			dismissDialog();
			// Stored so that a later message, a standby change or a 10231 update can close it.
			dialog = new ErrorDialog(FragmentMainDeviceSetting.this,
					getString(messageId));
		}

	}

	private void showErrorMessage(final int messageId) {
		// Not stored, so each call makes a separate dialog that nothing in this class closes.
		new ErrorDialog(FragmentMainDeviceSetting.this,
				getString(messageId));
	}

	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		if (resultCode == Activity.RESULT_CANCELED) {
			AppLog.debug(TAG, "onActivityResult : " + "Activity.RESULT_CANCELED");
		} else if (resultCode == Activity.RESULT_OK) {
			AppLog.debug(TAG, "onActivityResult : " + "Activity.RESULT_OK");
			// Only REQUEST_CODE_CONFIRM is handled; a RESULT_OK for any other request code is only
			// logged.
			switch (requestCode) {
			case REQUEST_CODE_CONFIRM:
				// The confirm dialog reference is cleared without dismissing it before
				// horizontal alignment is requested.
				calibrationConfirmDialog = null;
				device.setHorizontalAlignment(true);
				break;
			}
		}
	}

	private void showSpeedLimitDialog() {
		// The start value is clamped into the range: a speed of 20 with a 6 to 17 range shows 17,
		// and 0 with 1 to 15 shows 1.
		float currentSpeedToShow = currentSpeed;
		if (currentSpeed < minSpeed) {
			currentSpeedToShow = minSpeed;
		} else if (currentSpeed > maxSpeed) {
			currentSpeedToShow = maxSpeed;
		}
		new SpeedLimitDialog(FragmentMainDeviceSetting.this, maxSpeed, minSpeed,
				currentSpeedToShow, speedLimitMode);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(final IntWrapper gearEvent) {
		final int gear = gearEvent.getValue();
		// The lift tip shows only for a gear above 15 inside a valid range, for example 16 with a
		// 1 to 16 range on a car with lift support. The gear is sent to the car either way.
		if (this.maxSpeed > 0f && this.minSpeed >= 0f
				&& gear >= this.minSpeed && gear <= this.maxSpeed
				&& gear > 15
				&& device.isLiftSpeedSupported()) {
			showErrorMessage(R.string.lift_speed_limit_tips);
		}
		device.setUserMaxSpeedOfNormalMode(gear);
		Analytics.trackEvent(ApplicationMain.getInstance().getApplicationContext(), "car_click_set_speed");
	}

	private void showBlueNameDialog() {
		new RenameDialog(FragmentMainDeviceSetting.this, device.getDeviceName());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(final StringHolder stringHolder) {
		// The name typed in the rename dialog comes back through EventBus; the car reports failure
		// through code 20110 or 20109 in onCarUpdate.
		final String text = stringHolder.getText();
		// A failure of this new name is shown even if the last name failed alike.
		lastMessageRes = 0;
		device.setDeviceName(text);
	}

	private void showBluePasswordDialog() {
		new PasswordChangeDialog(FragmentMainDeviceSetting.this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(final PasswordChangeEvent event) {
		final String oldPassword = event.getOldPassword();
		final String newPassword = event.getNewPassword();
		// The two passwords are forwarded as given; rejections come back as codes 20105 to 20108
		// or 20212 in onCarUpdate.
		device.changePassword(oldPassword, newPassword);
	}

	private void showCalibrationPromptDialog() {
		new HorizontalCalibrationPromptDialog(FragmentMainDeviceSetting.this);

	}
}
