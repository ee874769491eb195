/*
 * Turns Bluetooth adapter state broadcasts and ACL connect/disconnect broadcasts into calls on the
 * one listener given to the constructor. onReceive branches on the intent action; for state
 * changes it reads the state extra and calls the matching callback, and every callback is skipped
 * when the listener is null.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.helmet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "BluetoothBroadcastReceiver";
    private BluetoothStateListener listener;

    public BluetoothBroadcastReceiver(BluetoothStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // Integer.MIN_VALUE is the default, so an intent without the state extra matches none
            // of the four cases and reaches default, firing no callback.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                case BluetoothAdapter.STATE_OFF:
                    if (listener != null) {
                        listener.onOff();
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    if (listener != null) {
                        listener.onOn();
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    if (listener != null) {
                        listener.onTurningOn();
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    if (listener != null) {
                        listener.onTurningOff();
                    }
                    break;
                default:
                    break;
            }
        } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            // getParcelableExtra returns null when the extra is absent, so the listener may
            // receive a null device.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (listener != null) {
                listener.onDeviceConnected(device);
            }
        } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            // The disconnect callback takes no argument, so the device that dropped is not passed
            // on, unlike the connect case above.
            if (listener != null) {
                listener.onDeviceDisconnected();
            }
        }
    }

    public interface BluetoothStateListener {

        void onTurningOn();

        void onOn();

        void onTurningOff();

        void onOff();

        void onDeviceConnected(BluetoothDevice device);

        void onDeviceDisconnected();
    }
}
