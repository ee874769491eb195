/*
 * Checks device names against two known models to tell whether newer firmware exists, and derives
 * firmware file names, serial numbers and version strings from '-'-separated names. hasUpdate
 * picks the model by the name's prefix. isNewerVersion reads the version that follows the model
 * name and compares it, as a float, with that model's newest version.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirmwareUpdateHelper {

    private static final boolean DEBUG_ENABLED = false;
    private static final String TAG = "FirmwareUpdateHelper";
    private static final String MODEL_W500 = "YSIT-BTLE-W500-AP";
    private static final String VERSION_W500 = "1.0";
    private static final String FILE_W500 = "W500_PV_v1.0_RTM_20150812";
    private static final String MODEL_W501 = "YSIT-BTLE-W501-AP";
    private static final String VERSION_W501 = "1.1";
    private static final String FILE_W501 = "W501_PV_v1.1_Final_20151202";
    private static final String SEPARATOR = "-";

    /**
     * @param deviceName the device name
     * @return if there is a new version
     */
    public static boolean hasUpdate(String deviceName) {

        boolean result = false;
        AppLog.debug(TAG, "hasUpdate(" + deviceName + ")");
        // A null name or an unknown model gives false.
        if (null != deviceName) {
            if (deviceName.startsWith(MODEL_W500)) {
                result = isNewerVersion(deviceName, MODEL_W500, VERSION_W500);
            } else if (deviceName.startsWith(MODEL_W501)) {
                result = isNewerVersion(deviceName, MODEL_W501, VERSION_W501);
            }
        }

        return result;
    }

    private static boolean isNewerVersion(String deviceName, String modelVersion, String newestVersion) {
        AppLog.debug(TAG, "compareVersion(" + deviceName + ", " + modelVersion + ", " + newestVersion + ")");
        // The model name is used as regex text, followed by '-' and a number such as 1 or 1.0, and
        // find() allows text before and after the match. For example, with model M-X and newest
        // version 1.1, the name M-X-1.0 reads 1.0 and the method returns true.
        Pattern p  = Pattern.compile(modelVersion + "-" + "(\\d+\\.?\\d*)");
        Matcher m = p.matcher(deviceName);
        if (m.find()) {
            float deviceVersion = Float.parseFloat(m.group(1));
            float newVersion = Float.parseFloat(newestVersion);
            AppLog.debug(TAG, "current version is " + deviceVersion + ", new version is " + newVersion);

            // An equal or higher device version returns false, and so does a name with no version
            // after the model.
            if (newVersion > deviceVersion) {
                return true;
            }
            else {
                return false;
            }
        }

        return false;
    }

    /**
     * Unknown models throw RuntimeException here, while hasUpdate returns false for them.
     */
    public static String getNewFirmwareFileName(String deviceName) {
        AppLog.debug(TAG, "getNewFirmwareFileName(" + deviceName + ")");

        if (deviceName.startsWith(MODEL_W500)) {
            return FILE_W500;
        }
        else if (deviceName.startsWith(MODEL_W501)) {
            return FILE_W501;
        }
        else {
            throw new RuntimeException();
        }
    }

    public static String getSerialNumber(String deviceName) {
        String[] segments = deviceName.split(SEPARATOR);
        // Returns the third '-'-separated segment, so "A-B-C-D" gives "C"; fewer than three
        // segments throws ArrayIndexOutOfBoundsException.
        return segments[2];
    }

    /**
     * Joins the last '-' segment of each string with a dot, so "a-1" and "b-2" give "1.2".
     */
    public static String buildVersionString(String first, String second) {
        String[] firstParts = first.split(SEPARATOR);
        String[] secondParts = second.split(SEPARATOR);
        return firstParts[firstParts.length -1 ] + "." + secondParts[secondParts.length -1];
    }

}
