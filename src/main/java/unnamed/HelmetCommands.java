/*
 * Builds the helmet camera's request URLs as strings and parses its text replies into maps; it
 * sends nothing itself. Every URL goes through command(). Setting changes go through set(), which
 * URL-encodes the value, and file listings go through buildListUrl, which pages by PAGE_SIZE. A
 * single parser, parse(), serves every reply, and parseResponse, parseMenuValues and
 * parseWifiResponse are that same parser under other names.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The helmet camera's commands: every URL is a GET of Config.cgi on the helmet's address, and
 * every reply is text lines, "0" and "OK" for success ("709" and "???" for a failure) followed
 * by key=value lines.
 */
public class HelmetCommands {

    /** Files listed per page. */
    public static final int PAGE_SIZE = 24;

    private static String command(String ip, String query) {
        // ip is inserted as given, so a host:port string also works. The query is not encoded
        // here, so any user text must already be encoded before it reaches this method.
        return "http://" + ip + "/cgi-bin/Config.cgi?action=" + query;
    }

    private static String set(String ip, String property, String value) {
        // Only the value is encoded. For example, set(ip, "Video", "record") gives
        // ...Config.cgi?action=set&property=Video&value=record.
        return command(ip, "set&property=" + property + "&value=" + encode(value));
    }

    private static String encode(String value) {
        try {
            // UTF-8 percent-encoding, with spaces turned into "+".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback to the raw value is not
            // expected to run.
            return value;
        }
    }

    public static String getStatusUrl(String ip) {
        return command(ip, "get&property=Camera.Preview.RTSP.av&property=Camera.Preview.MJPEG.status.record");
    }

    public static String getBatteryUrl(String ip) {
        return command(ip, "get&property=Camera.Battery.Level");
    }

    /** Starts recording, or stops it when it runs. */
    public static String getRecordUrl(String ip) {
        return set(ip, "Video", "record");
    }

    public static String getTakePhotoUrl(String ip) {
        return set(ip, "Video", "capture");
    }

    public static String buildMenuUrl(String ip) {
        return command(ip, "get&property=Camera.Menu.*");
    }

    public static String buildVideoResCommand(String ip, String itemId) {
        return set(ip, "Videores", itemId);
    }

    public static String buildImageResCommand(String ip, String itemId) {
        return set(ip, "Imageres", itemId);
    }

    public static String buildLoopVideoCommand(String ip, String itemId) {
        return set(ip, "LoopingVideo", itemId);
    }

    public static String buildWhiteBalanceCommand(String ip, String itemId) {
        return set(ip, "AWB", itemId);
    }

    public static String buildSensorModeCommand(String ip, String itemId) {
        return set(ip, "SensorMode", itemId);
    }

    /** Sets the helmet's clock to the phone's time. */
    public static String buildSyncTimeUrl(String ip) {
        // Locale.US keeps the digits ASCII. Each "$" separator comes out of encode as %24.
        return set(ip, "TimeSettings", new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss", Locale.US).format(new Date()));
    }

    public static String buildFindUrl(String ip) {
        return set(ip, "FindHelmet", "1");
    }

    /** The reply holds the Wi-Fi name, then the password. */
    public static String buildSettingsUrl(String ip) {
        return command(ip, "get&property=Net.WIFI_AP.SSID&property=Net.WIFI_AP.CryptoKey");
    }

    public static String buildWifiSettingCommand(String ip, String ssid, String password) {
        // Both the SSID and the password are encoded and sent as two property/value pairs in one
        // request.
        return command(ip, "set&property=Net.WIFI_AP.SSID&value=" + encode(ssid)
                + "&property=Net.WIFI_AP.CryptoKey&value=" + encode(password));
    }

    public static String buildWifiQueryCommand(String ip) {
        // Reads the access point's name and key plus the AP.2 station entry, so one reply carries
        // four keys.
        return command(ip, "get&property=Net.WIFI_AP.SSID&property=Net.WIFI_AP.CryptoKey"
                + "&property=Net.WIFI_STA.AP.2.SSID&property=Net.WIFI_STA.AP.2.CryptoKey");
    }

    /** The file id is a path; the helmet takes it with every "/" as "$". */
    public static String buildDeleteUrl(String ip, String fileId) {
        // The replacement is written "\\$" because a bare "$" in a replaceAll replacement refers
        // to a capture group; "a/b.mov" becomes "a$b.mov".
        return command(ip, "del&property=" + fileId.replaceAll("/", "\\$"));
    }

    /** The URL of a page of all files, from the offset on. */
    public static String buildFileListUrl(String ip, String property, int offset) {
        return buildListUrl(ip, property, "all", offset);
    }

    /** The URL of a page of photos. */
    public static String buildPhotoListUrl(String ip, String property, int offset) {
        return buildListUrl(ip, property, "jpeg", offset);
    }

    /** The URL of a page of videos. */
    public static String buildVideoListUrl(String ip, String property, int offset) {
        return buildListUrl(ip, property, "mov", offset);
    }

    private static String buildListUrl(String ip, String property, String format, int offset) {
        // For example, buildPhotoListUrl(ip, p, 48) asks for up to 24 photos starting at 48,
        // because count is always PAGE_SIZE.
        return command(ip, "dir&property=" + property + "&format=" + format + "&count=" + PAGE_SIZE + "&from=" + offset);
    }

    /** The key=value lines of a reply; never null. */
    public static Map<String, String> parse(String response) {
        Map<String, String> values = new HashMap<>();
        if (response != null) {
            // Splitting on "\n" leaves a trailing "\r" on CRLF lines, which the trims below
            // remove.
            for (String line : response.split("\n")) {
                // Only the first "=" splits the line, so a value may itself contain "=".
                int index = line.indexOf('=');
                // Lines without "=", such as the leading status lines, are dropped, and so are
                // lines that start with "=".
                if (index > 0) {
                    // A repeated key keeps its last value. For example, "Camera.Battery.Level=80"
                    // stores the key Camera.Battery.Level with the value "80".
                    values.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
                }
            }
        }
        // An empty or null reply gives an empty map, so a missing key means the helmet did not
        // answer that property.
        return values;
    }

    public static Map<String, String> parseResponse(String response) {
        return parse(response);
    }

    public static Map<String, String> parseMenuValues(String response) {
        return parse(response);
    }

    public static Map<String, String> parseWifiResponse(String response) {
        return parse(response);
    }
}
