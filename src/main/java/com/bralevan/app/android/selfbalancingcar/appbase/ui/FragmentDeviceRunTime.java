/*
 * Shows the uptime of the car currently selected in the shared CarController, under a title taken
 * from the "titleName" intent extra. onCreate takes the controller from the static
 * ActivityMain.carController field, so that field must be set before this screen opens. onStart
 * registers this object as the listener, reads the selected car, fills the uptime text and asks
 * the car for its uptime page. onStop unregisters the listener and asks the car for its home page.
 * In between, listener callbacks refresh the text and may raise an ErrorDialog when the car
 * reports sleep; shownMessageId remembers the last message requested so that repeated sleep
 * updates do not create duplicates.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.activity.BaseActivtiy;

import unnamed.SelfBalancingCar;
import unnamed.ErrorDialog;
import unnamed.CarController;

public class FragmentDeviceRunTime extends BaseActivtiy implements
        CarController.CarListener {
    public static final String TAG = "FragmentMainDeviceUptime";
    private ErrorDialog messageDialog;
    /**
     * -1 means no message is remembered. showMessage compares against this value, and waking
     * resets it to -1.
     */
    private int shownMessageId = -1;
    private CarController manager;
    private SelfBalancingCar currentDevice;
    private TextView titleView;
    private View backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_device_runtime);
        // A null static field is stored as is and only fails later, when onStart calls
        // setListener.
        manager = ActivityMain.carController;
        // initViews must run first, because the listener and title steps use the views it finds.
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
        BackClickListener backClickListener = new BackClickListener();
        backButton.setOnClickListener(backClickListener);
    }

    @Override
    protected void initTitle() {
        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("titleName");
            titleView.setText(title);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered before the selected car is read, and the matching removal
        // happens in onStop.
        manager.setListener(this);
        currentDevice = manager.getSelectedCar();
        refreshUptime();
        // The car is asked for its uptime page only when one is selected; the paired showHomePage
        // call is in onStop.
        if (currentDevice != null) {
            currentDevice.showUpTimeInformationPage();
        }
    }

    private void refreshUptime() {
        // Any connection state other than 3, including no car at all, shows the unknown text
        // rather than asking the car for its uptime.
        if (currentDevice == null) {
            showUnknownUptime();
        } else if (currentDevice.getConnectionState() != 3) {
            showUnknownUptime();
        } else {
            showDeviceUptime();
        }
    }

    private void showUnknownUptime() {
        setUptimeText(getString(R.string.value_unknown));
    }

    private void setUptimeText(String text) {
        setTextById(R.id.value_device_uptime, text);
    }

    private void setTextById(int id, String text) {
        // The id must name a TextView in fragment_device_runtime; otherwise the cast or the
        // setText call throws.
        TextView textView = ((TextView) findViewById(id));
        textView.setText(text);
    }

    private void showDeviceUptime() {
        long uptime = currentDevice.getUpTime();
        setUptimeText(formatUptime(uptime));
    }

    private String formatUptime(long uptime) {
        // -1 is the sentinel for no value and shows the unknown text. Any other number, for
        // example 42, fills the value_device_uptime format string with 42.
        if (uptime == -1L) {
            return getString(R.string.value_unknown);
        } else {
            return getString(R.string.value_device_uptime, uptime);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is removed first, so no update arrives after the car has been sent back to
        // its home page.
        manager.removeListener(this);
        if (currentDevice != null) {
            currentDevice.showHomePage();
        }
    }

    @Override
    public void onScanStateChanged(boolean started) {
        // ignore
    }

    @Override
    public void onCarSelected(SelfBalancingCar device) {
        // A null selection is stored as well, which shows the unknown text and skips the page
        // request.
        this.currentDevice = device;
        refreshUptime();
        if (currentDevice != null) {
            currentDevice.showUpTimeInformationPage();
        }
    }

    @Override
    public void onCarUpdate(SelfBalancingCar device, int attr, Object value) {
        // Compared by reference, so updates for any other SelfBalancingCar instance are dropped,
        // even one with the same id.
        if (device != currentDevice) {
            return;
        }
        switch (attr) {
        case 10000: // connection state changed
            refreshUptime();
            break;
        case 10213: // uptime received
            // For this attribute, value must be a non-null Long; anything else throws on the cast
            // or on unboxing.
            long uptime = (Long) value;
            setUptimeText(formatUptime(uptime));
            break;
        case 10227: // sleep state changed
            boolean sleeping = (Boolean) value;
            // isEmpty runs first, so a null model initial never reaches contains. contains matches
            // substrings: "S", "A" and "S,A" qualify, "B" does not.
            if (sleeping
                    && (TextUtils.isEmpty(currentDevice.getModelInitial()) || "S,A"
                            .contains(currentDevice.getModelInitial()))) {
                showMessage(R.string.error_wakeup_device_first);
            }
            // Sleep replaces the uptime with the unknown text for every model, even those that get
            // no prompt.
            if (sleeping) {
                showUnknownUptime();
            } else {
                dismissMessage();
                // The prompt is gone, so the next sleep shows it again.
                shownMessageId = -1;
            }
            break;
        }
    }

    private void showMessage(int messageResId) {
        // Only a message different from the last one requested creates a new dialog, until waking
        // forgets it. The previous dialog is dismissed first.
        if (this.shownMessageId != messageResId) {
            this.shownMessageId = messageResId;
            dismissMessage();
            // The dialog is built with this activity as its context and the resolved message text.
            messageDialog = new ErrorDialog(this,
                    getString(messageResId));
        }
    }

    private void dismissMessage() {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }


    /**
     * The id check means the listener would finish the screen only for the back button, even if it
     * were attached to other views.
     */
    class BackClickListener implements View.OnClickListener {
        private BackClickListener() {
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.action_bar_button_back) {
                finish();
            }
        }
    }
}
