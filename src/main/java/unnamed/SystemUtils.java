package unnamed;

import android.content.Context;
import android.os.Vibrator;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Screen, vibration, language and byte helpers.
 */
public class SystemUtils {

    private SystemUtils() {
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void vibrate2(Context context, long milliseconds) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
    }

    public static void cancelVibrate(Context context) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
    }

    /** The phone's language, such as "zh" or "en". */
    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String byteToHex(byte value) {
        return String.format("%02X", value & 0xFF);
    }

    /** The bytes as hex pairs separated by spaces, as the BLE logs show them. */
    public static String bytesToString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(byteToHex(value));
        }
        return builder.toString();
    }

    /** The short whose high byte is high and low byte is low. */
    public static short bytesToShort(byte high, byte low) {
        return (short) (((high & 0xFF) << 8) | (low & 0xFF));
    }

    public static byte shortLowByte(short value) {
        return (byte) (value & 0xFF);
    }

    public static byte shortHighByte(short value) {
        return (byte) ((value >> 8) & 0xFF);
    }
}
