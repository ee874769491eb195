/*
 * Implements WifiOperations as thin pass-throughs to the WifiManager system service. The
 * connection info is captured once in the constructor. The MAC, BSSID, IP and network id getters
 * therefore report that snapshot rather than later changes, and return null or 0 when it was
 * unavailable. Scan results and configured networks are read again on each call and stored in
 * fields.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiController implements WifiOperations {
    private WifiManager wifiManager;
    private WifiInfo connectionInfo;
    private WifiManager.WifiLock wifiLock;

    private List<WifiConfiguration> configuredNetworks;
    private List<ScanResult> scanResults;

    public WifiController(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectionInfo = wifiManager.getConnectionInfo();
    }

    @Override
    public boolean enableNetwork(int netId) {
        // also disables all other configured networks
        return wifiManager.enableNetwork(netId, true);
    }

    @Override
    public boolean disableNetwork(int netId) {
        wifiManager.disableNetwork(netId);
        // The outcome of disableNetwork is discarded. The returned value is the result of
        // disconnect().
        return wifiManager.disconnect();
    }

    @Override
    public boolean isWifiEnabled(){
        return wifiManager.isWifiEnabled();
    }

    @Override
    public boolean isWifiLockHeld(){
        return wifiLock.isHeld();
    }

    @Override
    public void createWifiLock(String lockTag){
        wifiLock = wifiManager.createWifiLock(lockTag);
    }


    @Override
    public boolean startScan(){
        return wifiManager.startScan();
    }


    @Override
    public List<ScanResult> getScanResults() {
        // Each call replaces the stored list with the manager's latest results.
        scanResults = wifiManager.getScanResults();

        return scanResults;
    }

    @Override
    public List<WifiConfiguration> getConfiguredNetworks() {
        // Each call replaces the stored list with the networks the manager currently reports.
        configuredNetworks = wifiManager.getConfiguredNetworks();
        
        return configuredNetworks;
    }

    @Override
    public String getMacAddress(){
        return (connectionInfo != null)? connectionInfo.getMacAddress() : null;
    }

    @Override
    public String getBssid(){
        return (connectionInfo != null)? connectionInfo.getBSSID() : null;
    }

    @Override
    public int getIpAddress(){
        // The platform returns the IP packed into an int. Without a snapshot the result is 0.
        return (connectionInfo != null)? connectionInfo.getIpAddress() : 0;
    }

    @Override
    public int getNetworkId(){
        return ((connectionInfo != null)? connectionInfo.getNetworkId() : 0);
    }


    @Override
    public String describeConnectionInfo(){
        return connectionInfo.toString();
    }

}
