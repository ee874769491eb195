/*
 * Shows files in a FragmentFileTab and overlays a Bluetooth panel whenever a Bluetooth device
 * named "C5" (any letter case) is known to be connected. The name arrives two ways: a headset
 * profile proxy queried once in onCreate, and a BluetoothBroadcastReceiver that reports adapter
 * on/off and ACL connect/disconnect events for the activity's lifetime. Both paths write
 * connectedDeviceName, which onResume and the receiver read to decide whether the panel is
 * visible; hideBluetoothPanel clears it. After the user taps the ignore button, the ignored flag
 * keeps the panel from reappearing for the rest of this activity instance.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.BluetoothBroadcastReceiver;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.List;

import unnamed.AppLog;
import unnamed.OkDialog;

public class ActivityGallery extends AbstractAppCompatActivity {
    private final String TAG = ActivityGallery.class.getSimpleName();
    /**
     * Name of the last device reported by the headset proxy or the receiver. It is compared with
     * "C5" to decide whether the panel is shown, and it is reset to an empty string whenever the
     * panel is hidden.
     */
    private String connectedDeviceName;
    private BluetoothAdapter bluetoothAdapter;
    private boolean bluetoothEnabled;
    private BluetoothHeadset headset;
    private View topPanel;
    private View bluetoothPanel;
    private Button ignoreButton;
    private Button turnOffButton;
    /**
     * Set by showDisconnectConfirm and never cleared in this class, so after one tap on the ignore
     * button neither onResume nor showBluetoothPanel makes the panel visible again.
     */
    private boolean ignored;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In debuggable builds every StrictMode thread and VM check is enabled, and violations are
        // only written to the log.
        if (ApplicationMain.isDebuggable(this)) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothEnabled = bluetoothAdapter.isEnabled();
            // The proxy is requested only when the headset profile is connected or connecting at
            // creation time. Otherwise headset stays null and only later receiver events can set
            // connectedDeviceName.
            int connectionState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            if (BluetoothProfile.STATE_CONNECTED == connectionState || connectionState == BluetoothProfile.STATE_CONNECTING) {
                AppLog.debug(TAG, "STATE_CONNECTED");
                bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        AppLog.error(TAG, "onServiceConnected");
                        if (profile == BluetoothProfile.HEADSET) {
                            headset = (BluetoothHeadset) proxy;
                            List<BluetoothDevice> devices = headset.getConnectedDevices();
                            // Each connected device without an active audio link overwrites
                            // connectedDeviceName, so with two such devices the later one in the
                            // list wins. The proxy callback is asynchronous and can arrive after
                            // onResume has already checked the name.
                            for (BluetoothDevice device : devices) {
                                if (!headset.isAudioConnected(device)){
                                    connectedDeviceName = device.getName();
                                }
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        AppLog.debug(TAG, "onServiceDisconnected");
                        if (profile == BluetoothProfile.HEADSET) {
                            headset = null;
                        }

                    }
                }, BluetoothProfile.HEADSET);
            } else {
                AppLog.error(TAG, "NOT STATE_CONNECTED");
            }
        }
        setContentView(R.layout.activity_gallery);
        topPanel = findViewById(R.id.topPanel);
        bluetoothPanel = findViewById(R.id.bluetooth);

        ignoreButton = (Button) findViewById(R.id.ignore);
        ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisconnectConfirm();
            }
        });
        turnOffButton = (Button) findViewById(R.id.turnOffBluetooth);
        turnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBluetoothSetting();
            }
        });

        // Forwards touches on the top panel to the Bluetooth panel while that panel is not GONE.
        // Returning the panel's result means the top panel consumes an event only when the
        // Bluetooth panel handled it.
        topPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                boolean result = false;
                if (bluetoothPanel != null && bluetoothPanel.getVisibility() != View.GONE) {
                    result = bluetoothPanel.dispatchTouchEvent(ev);
                }
                return result;
            }
        });

        FragmentFileTab fragment = new FragmentFileTab();
        addFragment(R.id.galleryContainer, fragment, FragmentFileTab.TAG);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // whole activity, including while it is paused.
        registerReceiver(bluetoothReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Checked each time the activity returns to the foreground, for example after coming back
        // from the system Bluetooth settings opened by turnOffButton.
        if ("C5".equalsIgnoreCase(connectedDeviceName) && !ignored) {
            showBluetoothPanel();
        } else {
            bluetoothPanel.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // headset is non-null only if the proxy connected and has not disconnected since; in every
        // other case closeProfileProxy is skipped.
        if (headset != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }
        bluetoothAdapter = null;
        unregisterReceiver(bluetoothReceiver);
    }


    /**
     * Besides making the panel visible, this stops every JCVideoPlayer video. The stop also
     * happens when the panel is already visible or the user chose to ignore it.
     */
    private void showBluetoothPanel() {
        if(bluetoothPanel != null){
            if ((bluetoothPanel.getVisibility() == View.GONE || bluetoothPanel.getVisibility() == View.INVISIBLE) && !ignored) {
                bluetoothPanel.setVisibility(View.VISIBLE);
            }
            JCVideoPlayer.releaseAllVideos();
        }
    }


    /**
     * Clearing the name means a later onResume will not show the panel again until a new
     * connection event sets the name.
     */
    private void hideBluetoothPanel() {
        connectedDeviceName = "";
        if (bluetoothPanel != null) {
            bluetoothPanel.setVisibility(View.GONE);
        }
    }


    /**
     * ignored is set before the dialog is answered, so the panel cannot be shown again while the
     * dialog is open. Only confirming the dialog hides it.
     */
    private void showDisconnectConfirm(){
        ignored = true;
        OkDialog dialog = new OkDialog(this, getString(R.string.title_disconnect_confirm), getString(R.string.helmet_bluetooth_hint));
        dialog.setCallback(new OkDialog.OkCallback() {
            @Override
            public void onConfirm() {
                hideBluetoothPanel();
            }
        });
        dialog.setGravity(Gravity.NO_GRAVITY);

    }
    private void goBluetoothSetting() {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);
    }


    /**
     * onOff and onDeviceDisconnected always hide the panel. onDeviceConnected records the new
     * device name, then shows the panel for "C5" or hides it for any other device.
     */
    private BluetoothBroadcastReceiver bluetoothReceiver = new BluetoothBroadcastReceiver(new BluetoothBroadcastReceiver.BluetoothStateListener() {
        @Override
        public void onTurningOn() {

        }

        @Override
        public void onOn() {
            bluetoothEnabled = true;


        }

        @Override
        public void onTurningOff() {

        }

        @Override
        public void onOff() {
            bluetoothEnabled = false;

            hideBluetoothPanel();
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            String deviceName = device.getName();
            connectedDeviceName = deviceName;
            if ("C5".equalsIgnoreCase(deviceName)) {

                showBluetoothPanel();


            } else {
                hideBluetoothPanel();
            }
        }

        @Override
        public void onDeviceDisconnected() {
            // Hides the panel on any disconnection, not only on a disconnection of the device that
            // showed it.
            hideBluetoothPanel();
        }
    });
}
