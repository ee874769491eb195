package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {

    /**
     * The helmet's address (host, or host:port): the gateway of its Wi-Fi, where it answers. The
     * start and the tests point it at the stand-in helmet (property helmet.address).
     */
    public static String helmetAddress = System.getProperty("helmet.address", "192.72.1.1");

	/**
     * Maps a status code to its name.
     */
    public static String getP2pStatusName(int status) {
        // Any code outside 0..4 keeps this default.
        String name = "UNKOWN";
        switch (status) {
            case 0:
                name = "CONNECTED";
                break;

            case 1:
                name = "INVITED";
                break;

            case 2:
                name = "FAILED";
                break;

            case 3:
                name = "AVAILABLE";
                break;

            case 4:
                name = "UNAVAILABLE";
                break;
        }

        return name;
    }

    /**
     * 检查Wifi连接
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // getNetworkInfo returns null when the device lacks this network type, which counts as not
        // connected.
        return wifiInfo != null && wifiInfo.isConnected();
    }

    /**
     * 检查移动数据连接
     */
    public static boolean isMobileConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // getNetworkInfo returns null when the device lacks this network type, which counts as not
        // connected.
        return mobileInfo != null && mobileInfo.isConnected();
    }

    /**
     * 获取网关地址
     */
    public static String getGatewayAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null && dhcpInfo.gateway != 0) {
            String gateway = intToIpAddress(dhcpInfo.gateway);
            // The helmet's gateway is reached on the port its address names.
            return helmetAddress.startsWith(gateway + ":") ? helmetAddress : gateway;
        }
        return "";
    }

    /**
     * Convert int address to string like: 192.168.1.1
     */
    public static String intToIpAddress(int i) {
        // Masking with 0xFF keeps each octet in 0..255 even for a negative i.
        int p1 = (i >>> 24) & 0xFF;
        int p2 = (i >>> 16) & 0xFF;
        int p3 = (i >>> 8) & 0xFF;
        int p4 = (i) & 0xFF;
        // The lowest byte is printed first. For example, 0x0101A8C0 gives 192.168.1.1.
        return p4 + "." + p3 + "." + p2 + "." + p1;
    }

    /**
     * Sets the network preference, then disconnects the Wi-Fi.
     * 
     * @param selectedNetwork
     *            the selected network, see {@link ConnectivityManager#TYPE_WIFI}
     *            {@link ConnectivityManager#TYPE_MOBILE}
     */
    public static void switchNetwork(Context context, int selectedNetwork) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any other value leaves the preference unchanged, but Wi-Fi is still disconnected below.
        if (selectedNetwork == ConnectivityManager.TYPE_MOBILE) {
            connectivityManager
                    .setNetworkPreference(ConnectivityManager.TYPE_MOBILE);
        } else if (selectedNetwork == ConnectivityManager.TYPE_WIFI) {
            connectivityManager
                    .setNetworkPreference(ConnectivityManager.TYPE_WIFI);
        }

        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // This runs for every selectedNetwork, including TYPE_WIFI.
        wifiManager.disconnect();
    }
}
