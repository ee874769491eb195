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
     * new values inside a block and apart from the EventKey values. They are the errors sent as the
     * value of EventKey.ERROR.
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
     * Keys of the values and events a connection reports through EventListener.onEvent; the
     * same keys name the values tasks hand to applyValueByKey. 100xx are link events, 101xx the
     * password requests of the connect chain, 102xx the car's values. These five-digit keys
     * differ from the EventCode errors sent under ERROR and from the six-digit codes that tasks
     * pass to onError.
     */
    public static class EventKey {

        /** The connection state changed; the value is one of StateCode. */
        public static final int CONNECTION_STATE = 10000;

        /** An error; the value is one of EventCode. */
        public static final int ERROR = 10001;

        public static final int RSSI = 10002;

        public static final int AUTO_CONNECT = 10003;

        public static final int NAME = 10004;

        public static final int SOFTWARE_REVISION = 10005;

        /** The share of the firmware file the car has taken, 0 to 1. */
        public static final int FIRMWARE_UPDATE_PROGRESS = 10006;

        /** The car has no password yet and asks for a new one. */
        public static final int PASSWORD_CREATE_REQUEST = 10100;

        /** The car asks for its password. */
        public static final int PASSWORD_VERIFY_REQUEST = 10101;

        public static final int ERROR_CONNECT_C = 10102;

        /** The error code the car reports. */
        public static final int ERROR_CODE = 10200;

        /** The warning code the car reports. */
        public static final int WARNING_CODE = 10201;

        public static final int WORK_MODE = 10202;

        public static final int LOCK_STATE = 10203;

        public static final int HEAD_LIGHT = 10204;

        public static final int HANDLEBAR_LIGHT = 10205;

        public static final int BATTERY_PERCENT = 10206;

        public static final int DISTANCE = 10207;

        public static final int SPEED = 10208;

        /** The user max speed of normal mode. */
        public static final int USER_MAX_SPEED = 10210;

        public static final int TOTAL_DISTANCE = 10211;

        public static final int REMAINING_DISTANCE = 10212;

        public static final int UP_TIME = 10213;

        public static final int DRIVING_VOLTAGE = 10214;

        public static final int SYSTEM_CURRENT = 10215;

        public static final int LEFT_WHEEL_CURRENT = 10216;

        public static final int RIGHT_WHEEL_CURRENT = 10217;

        public static final int POWER = 10218;

        public static final int PITCH_ANGLE = 10219;

        public static final int ROLL_ANGLE = 10220;

        public static final int PITCH_ANGLE_SPEED = 10221;

        public static final int ROLL_ANGLE_SPEED = 10222;

        public static final int MODEL = 10223;

        /** The version the car reports with its model. */
        public static final int VERSION = 10224;

        public static final int HORIZONTAL_ALIGNMENT = 10225;

        public static final int HIGH_BEAM = 10226;

        /** True when the car went silent and is taken to be in standby, false when it woke. */
        public static final int STANDBY = 10227;

        public static final int HARDWARE_REVISION = 10228;

        public static final int FIRMWARE_REVISION = 10229;

        public static final int POWER_GEAR = 10230;

        /** True while the car reports itself asleep; pages then ask to wake it first. */
        public static final int SLEEPING = 10231;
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
