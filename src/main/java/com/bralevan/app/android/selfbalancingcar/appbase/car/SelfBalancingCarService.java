/*
 * Bound service that owns the car objects. onCreate rebuilds a car for every entry saved in
 * DeviceDbHelper, sets up a scanner filtered by CarControlService.SERVICE_UUID, and listens for
 * Bluetooth on/off and bond changes. Scan hits are posted to the main looper, where an unknown
 * address becomes a new car. addCar gives each car its GATT connection and the shared event
 * listener, then announces it. Car events come back through eventListener, which saves cars that
 * connect and forwards every event to the registered listeners.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.car;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppLog;
import unnamed.BleCarConnection;
import unnamed.BleConnection;
import unnamed.BleScanner;
import unnamed.DeviceDbHelper;
import unnamed.DeviceEntry;
import unnamed.GattConnection;
import unnamed.RestartableBleScanner;
import unnamed.SelfBalancingCar;
import unnamed.CarControlService;
import unnamed.CarServiceListener;

/**
 * Scans for cars, keeps one SelfBalancingCar per address and tells its listeners about them. Cars
 * that once connected are remembered in DeviceDbHelper and come back at the next start.
 */
public class SelfBalancingCarService extends Service implements BleScanner.ScanListener {
    private static final String TAG = "SelfBalancingCarService";

    private final IBinder binder = new LocalBinder();
    /**
     * Keyed by Bluetooth address, so a scanned device and a saved entry with the same address
     * share one car.
     */
    private final Map<String, SelfBalancingCar> cars = new HashMap<String, SelfBalancingCar>();
    /**
     * The service keeps a strong reference to each listener until removeListener is called for it.
     */
    private final List<CarServiceListener> listeners = new ArrayList<CarServiceListener>();
    private RestartableBleScanner scanner;
    private DeviceDbHelper dbHelper;
    private Handler handler;

    public class LocalBinder extends Binder {
        public SelfBalancingCarService getService() {
            return SelfBalancingCarService.this;
        }
    }

    /**
     * Every car event reaches the listeners; a car that connects is remembered.
     */
    private final BleConnection.EventListener eventListener = new BleConnection.EventListener() {
        @Override
        public void onEvent(BleConnection conn, int event, Object result) {
            SelfBalancingCar car = (SelfBalancingCar) conn;
            // Integer.valueOf(...).equals(result) is false for a null or non-Integer result
            // instead of throwing. Cars without a name are never saved.
            if (event == BleConnection.EventKey.CONNECTION_STATE && Integer.valueOf(BleCarConnection.STATE_CONNECTED).equals(result) && car.getName() != null) {
                dbHelper.saveDevice(new DeviceEntry(car.getName(), car.getAddress()));
            }
            // Iterating over a copy lets a listener add or remove listeners from inside its
            // callback without a ConcurrentModificationException.
            for (CarServiceListener listener : new ArrayList<CarServiceListener>(listeners)) {
                listener.onCarEvent(car, event, result);
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing EXTRA_STATE reads as -1 and counts as off; every car is told, whether
                // connected or not.
                boolean on = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON;
                for (SelfBalancingCar car : cars.values()) {
                    car.onBleStateChanged(on);
                }
            } else {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond changes for devices that are not known cars are dropped.
                SelfBalancingCar car = device == null ? null : cars.get(device.getAddress());
                if (car != null) {
                    car.onBondStateChanged(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Created first, since scan results are posted to it.
        handler = new Handler(getMainLooper());
        // Must exist before the saved cars are restored and before any car event arrives, because
        // eventListener writes through it.
        dbHelper = new DeviceDbHelper(this);
        for (DeviceEntry entry : dbHelper.getDeviceEntryList()) {
            addCar(new SelfBalancingCar(this, entry.address, entry.name, getMainLooper()));
        }
        scanner = new RestartableBleScanner(this);
        scanner.setDeviceUuid(CarControlService.SERVICE_UUID);
        scanner.setListener(this);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(receiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        scanner.release();
        for (SelfBalancingCar car : cars.values()) {
            car.release();
        }
        super.onDestroy();
    }

    public void startScan() {
        scanner.startScan();
    }

    public void stopScan() {
        scanner.stopScan();
    }

    public void addListener(CarServiceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CarServiceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Restored cars and scanned cars both pass through here, so they all get the same kind of GATT
     * connection and the same listener. A car with an address already in the map replaces the
     * earlier one.
     */
    private void addCar(SelfBalancingCar car) {
        car.setGattConnection(new GattConnection(this));
        car.setListener(eventListener);
        cars.put(car.getAddress(), car);
        for (CarServiceListener listener : new ArrayList<CarServiceListener>(listeners)) {
            listener.onCarAdded(car);
        }
    }

    /**
     * Called by the scanner for each advertisement of a car. The cars live on the main thread, so
     * the hit is handed over there.
     */
    @Override
    public void onDeviceFound(final BluetoothDevice device, final int rssi) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread. The first hit for an address creates the car, and every
                // hit, including that first one, goes to onScanned.
                SelfBalancingCar car = cars.get(device.getAddress());
                if (car == null) {
                    AppLog.debug(TAG, "new car " + device.getAddress());
                    car = new SelfBalancingCar(SelfBalancingCarService.this, device, rssi, true, getMainLooper());
                    addCar(car);
                }
                car.onScanned(device, rssi);
            }
        });
    }
}
