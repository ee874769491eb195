/*
 * Error codes passed to TaskCallback.onError. The 100000 to 100013 values cover connecting,
 * bonding, discovery, revision and RSSI reads, and OAD firmware writes. The 1001xx values cover
 * password and name operations plus the CODE_ entries. The 1002xx values cover notifications,
 * reads and setting commands. Values are unique apart from the one pair noted below, so code that
 * maps a value back to a name must allow for that pair.
 */
package unnamed;

public class ResultCodes {
    /**
     * RemoveBondTask reports it when the GATT status is 257.
     */
    public static final int REMOVE_BOND_FAILED = 100000;
    /**
     * The CODE_ constants carry only their numbers. Callers compare them by value.
     */
    public static final int CODE_100114 = 100114;
    public static final int CODE_100115 = 100115;
    public static final int CODE_100116 = 100116;
    public static final int CODE_100117 = 100117;
    public static final int CODE_100118 = 100118;
    public static final int CODE_100119 = 100119;
    public static final int CODE_100120 = 100120;
    public static final int CODE_100121 = 100121;
    /**
     * None of the 1002xx values is 100208 or 100220.
     */
    public static final int ENABLE_NOTIFICATION_FAILED = 100200;
    public static final int READ_COMPONENT_STATE_FAILED = 100201;
    public static final int READ_MODEL_AND_VERSION_FAILED = 100202;
    public static final int READ_USER_MAX_SPEED_FAILED = 100203;
    public static final int ENABLE_WRITE_RESPONSE_NOTIFICATION_FAILED = 100204;
    public static final int SET_LOCK_STATE_FAILED = 100205;
    public static final int SET_HEAD_LIGHT_FAILED = 100206;
    public static final int SET_HANDLEBAR_LIGHT_FAILED = 100207;
    public static final int SET_USER_MAX_SPEED_FAILED = 100209;
    public static final int SET_HORIZONTAL_ALIGNMENT_FAILED = 100210;
    public static final int SWITCH_PAGE_FAILED = 100211;
    public static final int SET_BASIC_DATA_ENABLED_FAILED = 100212;
    public static final int SET_BATTERY_DATA_ENABLED_FAILED = 100213;
    public static final int SET_SPEED_DATA_ENABLED_FAILED = 100214;
    public static final int SET_UP_TIME_DATA_ENABLED_FAILED = 100215;
    public static final int SET_VOLTAGE_DATA_ENABLED_FAILED = 100216;
    public static final int SET_GESTURE_DATA_ENABLED_FAILED = 100217;
    public static final int LOCK_CONDITION_NOT_MET = 100218;
    public static final int SPEED_SETTING_CONDITION_NOT_MET = 100219;
    public static final int SET_HIGH_BEAM_FAILED = 100221;
    public static final int READ_STANDBY_STATE_FAILED = 100222;
    public static final int READ_HARDWARE_REVISION_FAILED = 100223;
    /**
     * Same value as READ_HARDWARE_REVISION_FAILED, so the two can't be told apart, and a switch
     * listing both will not compile.
     */
    public static final int SET_USER_POWER_GEAR_FAILED = 100223;
    public static final int READ_FIRMWARE_REVISION_FAILED = 100224;
    /**
     * ConnectionControl and OAD failures come from the firmware-update path.
     * SetOadConnectionParametersTask reports NO_CONNECTION_CONTROL_SERVICE.
     */
    public static final int CONNECT_FAILED = 100002;
    public static final int CREATE_BOND_FAILED = 100003;
    public static final int DISCOVER_FAILED = 100004;
    public static final int READ_SOFTWARE_REVISION_FAILED = 100005;
    public static final int READ_RSSI_FAILED = 100006;
    public static final int WRITE_OAD_IDENTIFY_FAILED = 100007;
    public static final int WRITE_CONNECTION_CONTROL_FAILED = 100008;
    public static final int NO_CONNECTION_CONTROL_SERVICE = 100009;
    public static final int ENABLE_OAD_IDENTIFY_NOTIFICATION_FAILED = 100010;
    public static final int DISABLE_OAD_IDENTIFY_NOTIFICATION_FAILED = 100011;
    public static final int ENABLE_OAD_BLOCK_NOTIFICATION_FAILED = 100012;
    public static final int WRITE_OAD_BLOCK_FAILED = 100013;
    /**
     * The 1001xx group skips 100111.
     */
    public static final int CODE_100100 = 100100;
    public static final int CODE_100101 = 100101;
    public static final int CODE_100102 = 100102;
    public static final int READ_PASSWORD_STATE_FAILED = 100103;
    public static final int WRITE_PASSWORD_FAILED = 100104;
    public static final int WRITE_NAME_FAILED = 100105;
    public static final int CODE_100106 = 100106;
    public static final int CODE_100107 = 100107;
    public static final int CODE_100108 = 100108;
    public static final int CODE_100109 = 100109;
    public static final int CODE_100110 = 100110;
    public static final int CODE_100112 = 100112;
    public static final int CODE_100113 = 100113;
}
