/*
 * Declares the Wi-Fi operations the app uses: enabling and disabling networks, a Wi-Fi lock,
 * scanning and connection details. WifiController implements them on top of WifiManager.
 */
package unnamed;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import java.util.List;

public interface WifiOperations {
    /**
     * Returns whether the network was enabled. WifiController also asks the platform to disable
     * the other configured networks.
     */
    public boolean enableNetwork(int netId);

    public boolean disableNetwork(int netId);
    
    public boolean isWifiEnabled();

    public boolean isWifiLockHeld();

    /**
     * lockTag names the lock. isWifiLockHeld needs this call first.
     */
    public void createWifiLock(String lockTag);

    public boolean startScan();

    public List<ScanResult> getScanResults();

    public List<WifiConfiguration> getConfiguredNetworks();

    public String getMacAddress();

    public String getBssid();

    /**
     * In WifiController this is the platform's packed int form of the IP address, or 0 when no
     * connection info was available.
     */
    public int getIpAddress();

    public int getNetworkId();


    public String describeConnectionInfo();


}
