package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * This is the per-device link that tasks drive. They call GATT operations through
 * getGattConnection() and build characteristic objects through getProfile().
 */
public interface BleConnection {

    /**
     * Set through setListener. The result is an untyped payload, so receivers cast it.
     */
    interface EventListener {
        void onEvent(BleConnection conn, int event, Object result);
    }

    /**
     * Sends an event through the connection's own notifyEvent, which skips a missing listener.
     */
    class Notifier {
        public void send(BleConnection conn, int event, Object result) {
            conn.notifyEvent(event, result);
        }
    }

    /**
     * Event codes start at 20000 and come in blocks of one hundred: 200xx, 201xx and 202xx. Keep
     * new values inside a block and apart from ErrorCode. They are the errors sent as the value of
     * event 10001.
     */
    public static class EventCode {

        public static final int CONNECT_FAILED = 20000;

        public static final int CONNECTION_LOST = 20001;

        public static final int EVENT_C = 20002;

        public static final int PASSWORD_CREATE_FAILED = 20100;

        public static final int PASSWORD_CREATE_FAILED_PARTIALLY = 20101;

        public static final int PASSWORD_CREATE_WRONG_VALUE = 20102;

        public static final int PASSWORD_VERIFY_FAILED = 20103;

        public static final int PASSWORD_VERIFY_WRONG_VALUE = 20104;

        public static final int PASSWORD_CHANGE_FAILED = 20105;

        public static final int PASSWORD_CHANGE_FAILED_PARTIALLY = 20106;

        public static final int PASSWORD_CHANGE_OLD_PASSWORD_WRONG_VALUE = 20107;

        public static final int PASSWORD_CHANGE_NEW_PASSWORD_WRONG_VALUE = 20108;

        public static final int NAME_SET_FAILED = 20109;

        public static final int NAME_SET_WRONG_VALUE = 20110;

        public static final int SPEED_LIMIT_WRONG_VALUE = 20200;

        public static final int EVENT_P = 20201;

        public static final int EVENT_Q = 20202;

        public static final int SPEED_LIMIT_SET_FAILED = 20203;

        public static final int HEAD_LIGHT_SET_FAILED = 20204;

        public static final int HANDLEBAR_LIGHT_SET_FAILED = 20205;

        public static final int CALIBRATION_FAILED = 20206;

        public static final int LOCK_SET_FAILED = 20207;

        public static final int LOCK_SET_CONDITION_FAILED = 20208;

        public static final int SPEED_SETTING_CONDITION_FAILED = 20209;

        public static final int SPEED_LIMIT_SET_CONDITION_FAILED = 20210;

        public static final int HIGH_BEAM_SET_FAILED = 20211;

        public static final int PASSWORD_NEW_VALUE_SAME = 20212;

        public static final int EVENT_AB = 20213;
    }

    /**
     * Error codes start at 10000 and are grouped by name prefix: COMMON is 100xx, CONNECT is
     * 101xx, GATT runs from 10200 to 10208, and SERVICE and FIRMWARE continue from 10210 to 10231.
     * These five-digit values differ from the six-digit codes that tasks pass to onError.
     */
    public static class ErrorCode {

        public static final int ERROR_COMMON_A = 10000;

        public static final int ERROR_COMMON_B = 10001;

        public static final int ERROR_COMMON_C = 10002;

        public static final int ERROR_COMMON_D = 10003;

        public static final int ERROR_COMMON_E = 10004;

        public static final int ERROR_COMMON_F = 10005;

        public static final int ERROR_COMMON_G = 10006;

        public static final int ERROR_CONNECT_A = 10100;

        public static final int ERROR_CONNECT_B = 10101;

        public static final int ERROR_CONNECT_C = 10102;

        public static final int ERROR_GATT_A = 10200;

        public static final int ERROR_GATT_B = 10201;

        public static final int ERROR_GATT_C = 10202;

        public static final int ERROR_GATT_D = 10203;

        public static final int ERROR_GATT_E = 10204;

        public static final int ERROR_GATT_F = 10205;

        public static final int ERROR_GATT_G = 10206;

        public static final int ERROR_GATT_H = 10207;

        public static final int ERROR_GATT_I = 10208;

        public static final int ERROR_SERVICE_A = 10210;

        public static final int ERROR_SERVICE_B = 10211;

        public static final int ERROR_SERVICE_C = 10212;

        public static final int ERROR_SERVICE_D = 10213;

        public static final int ERROR_SERVICE_E = 10214;

        public static final int ERROR_SERVICE_F = 10215;

        public static final int ERROR_SERVICE_G = 10216;

        public static final int ERROR_FIRMWARE_A = 10217;

        public static final int ERROR_FIRMWARE_B = 10218;

        public static final int ERROR_FIRMWARE_C = 10219;

        public static final int ERROR_FIRMWARE_D = 10220;

        public static final int ERROR_FIRMWARE_E = 10221;

        public static final int ERROR_FIRMWARE_F = 10222;

        public static final int ERROR_FIRMWARE_G = 10223;

        public static final int ERROR_FIRMWARE_H = 10224;

        public static final int ERROR_FIRMWARE_I = 10225;

        public static final int ERROR_FIRMWARE_J = 10226;

        public static final int ERROR_FIRMWARE_K = 10227;

        public static final int ERROR_FIRMWARE_L = 10228;

        public static final int ERROR_FIRMWARE_M = 10229;

        public static final int ERROR_FIRMWARE_N = 10230;

        public static final int ERROR_FIRMWARE_O = 10231;
    }

    /**
     * States are the consecutive integers 0 to 6, the same as BleCarConnection's STATE_ constants.
     */
    public static class StateCode {

        public static final int STATE_UNAVAILABLE = 0;

        public static final int STATE_AVAILABLE = 1;

        public static final int STATE_CONNECTING = 2;

        public static final int STATE_CONNECTED = 3;

        public static final int STATE_PAUSED = 4;

        public static final int STATE_DISCONNECTING = 5;

        public static final int STATE_DESTROYED = 6;
    }

    /**
     * Tasks fetch this anew for every GATT call, so setGattConnection affects the next operation
     * they issue.
     */
    GattConnection getGattConnection();

    String getAddress();

    String getName();

    void onBondStateChanged(int state);

    int getConnectionState();

    int getStatus();

    void notifyError(int error, boolean disableAutoConnect);

    Context getContext();

    void notifyEvent(int event, Object result);

    void setListener(EventListener listener);

    EventListener getListener();

    String getHardwareRevision();

    String getFirmwareRevision();

    String getSoftwareRevision();

    void onScanned(BluetoothDevice device, int rssi);

    void setGattConnection(GattConnection connection);

    void connectGatt();

    void disconnectGatt();

    void onBleStateChanged(boolean enabled);

    void pause();

    void resume();

    void release();

    BleProfile getProfile();
}
