/*
 * Displays the selected car's pitch and roll angles and their rates, using the CarController held
 * in ActivityMain. Between onStart and onStop it is the controller's listener and asks the car to
 * show its gesture information page; onStop removes the listener and stops that information.
 * Values are first read from the car's getters by refreshAttitude, then updated one at a time by
 * onCarUpdate codes. Code 10227 carries a boolean: true shows unknown values and may open an error
 * dialog, and false dismisses it.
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

/**
 * Activity that shows pitch and roll angles and their rates for the current car of the shared
 * CarController.
 */
public class FragmentMainDeviceAttitude extends BaseActivtiy implements CarController.CarListener {

    public static final String TAG = "FragmentMainDeviceAttitude";

    private View backButton;
    private TextView titleView;
    private CarController carController;
    private SelfBalancingCar car;
    private ErrorDialog messageDialog;
    /**
     * String resource id of the dialog currently or last shown, or 0 when none has been shown;
     * showMessage compares against it.
     */
    private int shownMessageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_main_device_attitude);
        // ActivityMain.carController must already be set before this activity is created.
        carController = ActivityMain.carController;
        initViews();
        initListeners();
        initTitle();
    }

	@Override
	protected void initViews() {
		backButton = findViewById(R.id.action_bar_button_back);
		titleView = (TextView) findViewById(R.id.action_bar_title);
	}

	@Override
	protected void initListeners() {
		BackClickListener listener=new BackClickListener();
		backButton.setOnClickListener(listener);
	}

	@Override
	protected void initTitle() {
        Intent intent=getIntent();
        if(intent!=null){
    		// The title comes from the "titleName" extra; when it is absent, getStringExtra
    		// returns null and the TextView shows empty text.
    		String titleName=intent.getStringExtra("titleName");
    		titleView.setText(titleName);
        }
	}

    @Override
    public void onStart() {
        super.onStart();
        // The listener is set before the car is read, so a later selection arrives through
        // onCarSelected.
        carController.setListener(this);
        car = carController.getSelectedCar();
        refreshAttitude();
        if (car != null) {
            car.showGestureInformationPage();
        }
    }

    /**
     * Only when connection state is 3 are the getters read; with a null car or any other state,
     * all four fields show the unknown placeholder.
     */
    private void refreshAttitude() {
        if (car == null) {
            showUnknownAttitude();
        } else if (car.getConnectionState() == 3) {
            showAttitudeValues();
        } else {
            showUnknownAttitude();
        }
    }

    private void showUnknownAttitude() {
        setPitchAngle(getString(R.string.value_unknown));
        setRollAngle(getString(R.string.value_unknown));
        setPitchRate(getString(R.string.value_unknown));
        setRollRate(getString(R.string.value_unknown));
    }

    private void setPitchAngle(String text) {
        setTextById(R.id.value_pitch_angle, text);
    }

    /**
     * Looks the view up on every call; the ids belong to the layout set in onCreate.
     */
    private void setTextById(int id, final String text) {
        TextView textView = (TextView) findViewById(id);
        textView.setText(text);
    }

    private void setRollAngle(String text) {
        setTextById(R.id.value_roll_angle, text);
    }

    private void setPitchRate(String text) {
        setTextById(R.id.value_pitch_angle_rate, text);
    }

    private void setRollRate(String text) {
        setTextById(R.id.value_roll_angle_rate, text);
    }

    private void showAttitudeValues() {
        setPitchAngle(formatAngle(car.getPitchAngle()));
        setRollAngle(formatAngle(car.getRollAngle()));
        setPitchRate(formatAngleRate(car.getSpeedOfPitchAngle()));
        setRollRate(formatAngleRate(car.getSpeedOfRollAngle()));
    }

    private String formatAngle(float angle) {
        String text;
        // -100000 marks a value that is not available
        if (angle == -100000.0F) {
            text = getString(R.string.value_unknown);
        } else {
            // Commas in the formatted text become dots, so a locale with a decimal comma still
            // shows, for example, "12.5" rather than "12,5".
            text = getString(R.string.value_device_angle, angle).
                    replace(',', '.');
        }
        return text;
    }

    private String formatAngleRate(int rate) {
        String text;
        // Same sentinel as in formatAngle, compared as an int.
        if (rate == -100000) {
            text = getString(R.string.value_unknown);
        } else {
            text = getString(R.string.value_device_angle_rate, rate).
                    replace(',', '.');
        }
        return text;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reverses what onStart set up: the listener is removed and the car's gesture information
        // is stopped.
        carController.removeListener(this);
        if (car != null) {
            car.stopGestureInformation();
        }
    }

    @Override
    public void onCarSelected(SelfBalancingCar car) {
        // The new car replaces the current one, all fields are refreshed, and a non-null car is
        // asked for its gesture information page.
        this.car = car;
        refreshAttitude();
        if (this.car != null) {
            this.car.showGestureInformationPage();
        }
    }

    @Override
    public void onCarUpdate(SelfBalancingCar car, int code, Object data) {
        // Updates about any car other than the one displayed are ignored.
        if (car != this.car) {
            return;
        }

        // Each value code updates one field from data, cast to the type that field formats; 10000
        // reloads all four fields through refreshAttitude, and unlisted codes are ignored.
        switch (code) {
            case 10000:
                refreshAttitude();
                break;
            case 10219:
                float pitchAngle = (float) data;
                setPitchAngle(formatAngle(pitchAngle));
                break;
            case 10220:
                float rollAngle = (float) data;
                setRollAngle(formatAngle(rollAngle));
                break;
            case 10221:
                int speedPitchAngle = (Integer) data;
                setPitchRate(formatAngleRate(speedPitchAngle));
                break;
            case 10222:
                int speedRollAngle = (Integer) data;
                setRollRate(formatAngleRate(speedRollAngle));
                break;
            case 10227:
                boolean standby = (Boolean) data;
                // The error shows only when the model initial is empty or a substring of "S,A",
                // for example "S", "A" or "S,A"; other models only get unknown values.
                if(standby&&(TextUtils.isEmpty(car.getModelInitial())||"S,A".contains(car.getModelInitial()))){
                    showMessage(R.string.error_wakeup_device_first);
                }
                if (standby) {
                    showUnknownAttitude();
                } else {
                    dismissMessage();
                    // The prompt is gone, so the next sleep shows it again.
                    shownMessageId = 0;
                }
                break;
        }
    }

    private void showMessage(int messageId){
        // A message id equal to the last one is skipped, until waking resets shownMessageId.
        if(shownMessageId!= messageId) {
            shownMessageId = messageId;
            dismissMessage();
            messageDialog = new ErrorDialog(this, getString(messageId));
        }
    }

    private void dismissMessage() {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    @Override
    public void onScanStateChanged(boolean isCar) {
    }

    
    /**
     * Inner class so it can finish the enclosing activity; it acts only on the back button's id.
     */
    class BackClickListener implements View.OnClickListener{

		private BackClickListener() {
		}

		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.action_bar_button_back){
				FragmentMainDeviceAttitude.this.finish();
			}
		}
    	
    }
}
