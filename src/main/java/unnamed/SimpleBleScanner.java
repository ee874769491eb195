/*
 * Scans continuously with the platform LE scan API, without the pause cycle of
 * RestartableBleScanner. Each result goes to the inherited listener when its advertisement
 * contains deviceUuid, or whenever deviceUuid is null. deviceUuid and listener are fields of
 * AbstractBleScanner.
 */
package unnamed;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;
import java.util.UUID;

/**
 * BLE扫描类
 */
@TargetApi(value = 18)
public class SimpleBleScanner extends AbstractBleScanner implements BluetoothAdapter.LeScanCallback {
    private Context context;
    private BluetoothAdapter adapter;

    public SimpleBleScanner(Context context) {
        this.context = context;
    }


    @Override
    public void startScan() {
        // A non-null adapter marks a scan in progress, so repeated startScan() calls do not start
        // a second scan.
        if (adapter == null) {
            adapter = BluetoothUtils.getAdapter(context);
            adapter.startLeScan(this);
        }
    }

    @Override
    public void stopScan() {
        if (adapter != null) {
            adapter.stopLeScan(this);
            // Clearing the adapter lets a later startScan() start scanning again.
            adapter = null;
        }
    }

    @Override
    public void release() {
        // Release only stops the scan, so the same instance can be started again afterwards.
        stopScan();
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        AppLog.debug("SimpleBleScanner", "onLeScan(" + device.getAddress() + ", " + rssi + ", " + SystemUtils.bytesToString(scanRecord) + ")");

        List<UUID> uuids = BluetoothUtils.parseServiceUuids(scanRecord);
        // A null deviceUuid accepts every device. RestartableBleScanner accepts none in that case.
        if (deviceUuid == null || uuids.contains(deviceUuid)) {
            if (listener != null) {
                listener.onDeviceFound(device, rssi);
            }
        }

    }
}
