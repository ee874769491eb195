/*
 * Lets the user pick a speed or gear limit with a slider and, once confirmed, posts it as an
 * IntWrapper on the default EventBus. Constructing the dialog shows it, and onCreate loads a click
 * sound and sets up the slider so that progress 0 stands for minGear. Each slider move stores the
 * raw progress, and a handler message then adds minGear back, updates the number and unit, and
 * plays the click. Confirm sends the value only when a selected car is connected (state 3) and not
 * in standby, when a TYPE_1 car is in POWER_ASSISTED mode, and when the value is at least minGear.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.ActivityMain;
import org.greenrobot.eventbus.EventBus;

public class SpeedLimitDialog extends Dialog {

	public static final String TAG = "DialogSpeedLimitSet";
	private static final int MESSAGE_PROGRESS_CHANGED = 100;

	private Context context;
	private int minGear;
	private int maxGear;
	private int initialGear;
	// 1 means a speed limit in km/h, anything else a gear limit
	private int limitType;

	private int currentGear;
	private SeekBar seekBar;
	private TextView currentGearText;
	private TextView gearRangeText;
	private TextView cancelButton;
	private TextView confirmButton;
	private TextView currentUnitText;
	private TextView titleText;
	private TextView rangeUnitText;
	private TextView speedOrGearLabel;
	private TextView speedOrGearRangeLabel;

	public static final String KEY_TYPE_LIMIT = "key_type_limit";
	public static final String KEY_MIN_SPEED_LIMIT = "key_min_speed_limit";
	public static final String KEY_MAX_SPEED_LIMIT = "key_max_speed_limit";
	public static final String KEY_CURRENT_SPEED_LIMIT = "key_current_speed_limit";

	private SoundPool soundPool;
	/**
	 * Created on the thread that builds the dialog and bound to its looper, so the UI updates in
	 * handleMessage run there. Each message turns the stored progress into a gear by adding
	 * minGear: progress 4 with minGear 6 gives 10.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			currentGear += minGear;
			currentGearText.setText(formatGear(currentGear));
			if (limitType != 1) {
				// Gear 1 takes the singular unit; any other value takes the plural.
				if (currentGear == 1) {
					currentUnitText.setText(R.string.gear);
				} else {
					currentUnitText.setText(R.string.gears);
				}
			}

			soundPool.play(1, 1, 1, 0, 0, 1);
		}
	};

	public SpeedLimitDialog(Context context, float maxSpeedLimit, float minSpeedLimit, float currentSpeedLimit, int limitType) {
		super(context);
		this.context = context;
		// The limits are truncated to whole numbers, so 12.9 becomes 12.
		this.minGear = (int) minSpeedLimit;
		this.maxGear = (int) maxSpeedLimit;
		this.initialGear = (int) currentSpeedLimit;
		this.limitType = limitType;

		show();
	}

	/**
	 * Called when the dialog is starting.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_set_gear);

		// Allows up to 10 streams on the system stream; the sample is loaded once here and
		// released in onStop.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundPool.load(getContext(), R.raw.click, 1);

		initViews();
		bindListeners();
	}

	/**
	 * Runs when the dialog is dismissed. Each dialog is shown once, so its sound pool goes with it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		soundPool.release();
	}

	private void initViews() {
		speedOrGearLabel = (TextView) findViewById(R.id.speedOrGearLabel);
		speedOrGearRangeLabel = (TextView) findViewById(R.id.speedOrGearRangeLabel);
		titleText = (TextView) findViewById(R.id.dialog_title);
		seekBar = (SeekBar) findViewById(R.id.sensor_sensitivity);
		currentGearText = (TextView) findViewById(R.id.now_gear);
		gearRangeText = (TextView) findViewById(R.id.min_max_gear);
		cancelButton = (TextView) findViewById(R.id.cancle_btn);
		confirmButton = (TextView) findViewById(R.id.confirm_btn);
		currentUnitText = (TextView) findViewById(R.id.gear_now_textView);
		rangeUnitText = (TextView) findViewById(R.id.gear_count_textview);

		// Type 1 uses km/h for both units and the speed labels; other types use gear labels,
		// singular only when the initial value is 1.
		if (limitType == 1) {
			titleText.setText(R.string.label_device_speed_limit_set);
			currentUnitText.setText("km/h");
			rangeUnitText.setText("km/h");
			speedOrGearLabel.setText(R.string.current_max_speed);
			speedOrGearRangeLabel.setText(R.string.speed_limit_range);
		} else {
			titleText.setText(R.string.label_device_speed_limit_set_dialog_title);
			if (initialGear == 1) {
				currentUnitText.setText(R.string.gear);
			} else {
				currentUnitText.setText(R.string.gears);
			}
			rangeUnitText.setText(R.string.gears);
			speedOrGearLabel.setText(R.string.current_max_gear);
			speedOrGearRangeLabel.setText(R.string.gear_limit_range);
		}

		currentGearText.setText(formatGear(initialGear));
		gearRangeText.setText(minGear + "-" + maxGear);

		// Example: minGear 6, maxGear 25 and initialGear 15 give a slider of 0..19 at position 9.
		// These calls run before bindListeners, so they send no change message, and currentGear
		// keeps its default 0 until the slider moves.
		seekBar.setMax(maxGear - minGear);
		seekBar.setProgress(initialGear - minGear);
	}

	private void bindListeners() {
		seekBar.setOnSeekBarChangeListener(new SeekBarListener());
		cancelButton.setOnClickListener(new ClickListener());
		confirmButton.setOnClickListener(new ClickListener());
	}

	private String formatGear(int gear) {
		String result = gear + "";
		// Single digits get a leading zero, so 5 shows as "05" and 12 as "12".
		if (gear < 10) {
			result = "0" + result;
		}

		return result;
	}

	class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

		private SeekBarListener() {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Stores the raw progress only; the handler completes the gear value by adding
			// minGear.
			currentGear = SpeedLimitDialog.this.seekBar.getProgress();
			handler.sendEmptyMessage(MESSAGE_PROGRESS_CHANGED);
			AppLog.debug("RatingBar onRatingChanged : ", SpeedLimitDialog.this.seekBar.getProgress() + ", mNowGearVal = " + currentGear);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

	}

	class ClickListener implements View.OnClickListener {

		private ClickListener() {
		}

		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.cancle_btn) {
				dismiss();
			} else if (id == R.id.confirm_btn) {
				// A missing controller or car, a state other than 3, or standby all fall through
				// to the connect-first toast.
				if (ActivityMain.carController != null
						&& ActivityMain.carController.getSelectedCar() != null
						&& ActivityMain.carController.getSelectedCar().getConnectionState() == 3
						&& !ActivityMain.carController.getSelectedCar().isStandby()) {
					// Outside POWER_ASSISTED mode, TYPE_1 cars get the condition-failed toast and no
					// limit is sent.
					if (ActivityMain.carController.getSelectedCar().getWorkMode() != SelfBalancingCar.WorkMode.POWER_ASSISTED){
						if (CarModel.detectCarType(view.getContext(), ActivityMain.carController.getSelectedCar()) == CarModel.CarType.TYPE_1) {
							ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.error_speed_limit_set_condition_fail);
							dismiss();
							return;
						}
					}

					// A value below minGear closes the dialog without posting anything.
					if (currentGear < minGear) {
						AppLog.debug(TAG, " : mTargetFragment == null || mNowGearVal < mMinSpeedLimit");
						dismiss();
					} else {
						// Subscribers to IntWrapper receive the chosen gear or km/h value, already
						// offset by minGear.
						EventBus.getDefault().post(new IntWrapper(currentGear));
						AppLog.debug(TAG, "DialogSpeedLimitSet OnClickListenerImpl mNowGearVal = " + currentGear);
						dismiss();
					}
				} else {
					ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.error_connect_device_first);
					dismiss();
				}
			}

		}
	}
}
