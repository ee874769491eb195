/*
 * Holds the shared constants for app settings: the name of the config file and the string key of
 * each stored entry, from the remembered device address to visibility flags, background, first
 * launch and lock condition. CONFIG_VERSION is the int 2, kept beside the version key.
 */
package unnamed;

public class AppConfigKeys {

    public static final String CONFIG_FILE_NAME = "app.conf";

    public static final String VERSION_KEY = "version";
    public static final int CONFIG_VERSION = 2;
    public static final String LAST_CONNECTED_DEVICE_KEY = "address_of_last_connected_device";

    /**
     * The strings, not the constant names, are the keys that get looked up, so renaming a constant
     * is harmless but editing its string changes which entry it refers to.
     */
    public static final String LOCK_WIDGET_KEY = "show_lock_widget";
    public static final String HEAD_LIGHT_KEY = "show_head_light";
    public static final String HIGH_BEAM_WIDGET_KEY = "show_high_beam_widget";
    public static final String HANDLEBAR_LIGHT_WIDGET_KEY = "show_handlebar_light_widget";
    public static final String ATTITUDE_FEATURE_KEY = "show_attitude_feature";
    public static final String CALIBRATION_FEATURE_KEY = "show_calibration_feature";
    public static final String WORK_MODE_KEY = "show_work_mode";
    public static final String STATE_KEY = "show_state";
    public static final String SPEED_ADJUSTMENT_FEATURE_KEY = "show_speed_adjustment_feature";
    public static final String BACKGROUND_RES_ID_KEY = "background_res_id";
    public static final String FIRST_LAUNCH_KEY = "first_launch";
    public static final String LOCK_CONDITION_KEY = "lock_condition";

    public static final String MODEL_SHOW_NAME_KEY = "model_show_name";
    public static final String HAVE_CONNECTED_KEY = "have_connected";
    public static final String SPEED_LIFT_KEY = "speed_lift";
}
