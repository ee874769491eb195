/*
 * Main screen that creates a DeviceManagerImpl and publishes it in the static carController field.
 * The controller's lifecycle follows the activity: onStart and onStop call its onResume and
 * onPause, and onDestroy calls its onDestroy and unbinds SelfBalancingCarService. When the service
 * binding connects, the service is handed to the controller through attachService. Back presses
 * are offered to visible fragments before the default handling runs.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.car.SelfBalancingCarService;

import java.util.List;
import java.util.Map;

import unnamed.AndroidVersion;
import unnamed.Analytics;
import unnamed.AppLog;
import unnamed.BluetoothUtils;
import unnamed.DeviceManagerImpl;
import unnamed.SelfBalancingCar;
import unnamed.CarController;

/**
 * Main screen. It hosts FragmentMain, binds SelfBalancingCarService, and forwards every
 * CarController call to the shared carController.
 */
public class ActivityMain extends AbstractFragmentActivity implements DialogSystemVersionHint.HintDismissListener, CarController {
    private static final String TAG = "ActivityMain";
    private static final int REQUEST_BLUETOOTH_ENABLE = 0;
    private long exitTime;
    /**
     * Static so that other classes can reach the controller. Each onCreate replaces it with a new
     * instance tied to this activity and the main looper.
     */
    public static DeviceManagerImpl carController;

    /**
     * Guards unbindCarService, so unbindService runs at most once for each bindCarService call.
     */
    private boolean serviceBound;
    private boolean haveConnected;
    private DialogSystemVersionHint versionHintDialog;



    @Override
    protected String getLogTag() {
        return TAG;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("app.conf", Context.MODE_PRIVATE);
        // Read from the private "app.conf" preferences. In initialize it decides whether the
        // system version hint is shown.
        haveConnected = preferences.getBoolean("have_connected", false);
        setContentView(R.layout.activity_main);
        carController = new DeviceManagerImpl(this, getMainLooper());
        initialize();
    }

    private void showFragment(String tag, Class fragmentClass) {
        showFragment(tag, fragmentClass, R.id.container);
    }

    /**
     * Creates the fragment by reflection, so fragmentClass needs an accessible no-argument
     * constructor. Any failure to create it is rethrown as a RuntimeException.
     */
    private void showFragment(String tag, Class fragmentClass, int container) {
        Fragment fragment;
        try {
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        replaceFragment(tag, fragment, container);
    }

    /**
     * Replaces whatever is in the container, with a fade transition. The tag lets the fragment be
     * found later through the FragmentManager.
     */
    private void replaceFragment(String tag, Fragment fragment, int container) {
        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction transaction = mgr.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.replace(container, fragment, tag);
        transaction.commit();
    }

    private void showFragment(String tag, Fragment fragment) {
        replaceFragment(tag, fragment, R.id.container);
    }

    @Override
    public void onHintDismissed() {

    }

    /**
     * Shows FragmentMain, binds the service and, if Bluetooth is off, asks the user to enable it.
     * The version hint dialog appears only when have_connected is false and
     * AndroidVersion.isMarshmallow holds.
     */
    public void initialize() {
        showMainFragment();
        bindCarService();
        requestBluetoothEnable();
        Log.d(TAG, "System version:" + Build.VERSION.SDK_INT);
        if (!haveConnected && AndroidVersion.isMarshmallow()) {
            versionHintDialog = new DialogSystemVersionHint();
            versionHintDialog.show(getSupportFragmentManager(), DialogSystemVersionHint.TAG);
        }
    }

    private void showMainFragment() {
        replaceFragment("FragmentMain", new FragmentMain(), R.id.container);
    }


    private void requestBluetoothEnable() {
        // REQUEST_BLUETOOTH_ENABLE identifies the result of the system enable-Bluetooth prompt.
        // Nothing is started when Bluetooth is already on.
        if (!BluetoothUtils.isBluetoothEnabled(ActivityMain.this)) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_BLUETOOTH_ENABLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The controller follows visibility: it resumes in onStart and pauses in onStop. onResume
        // and onPause here only handle JPush and Analytics.
        carController.onResume();

        Analytics.onActivityStart(this);
    }


    @Override
    protected void onResume() {
        super.onResume();

        cn.jpush.android.api.JPushInterface.onResume(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        carController.onPause();

    }

    @Override
    protected void onPause() {
        super.onPause();
        cn.jpush.android.api.JPushInterface.onPause(this);
        Analytics.onActivityPause(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is torn down before the service is unbound.
        carController.onDestroy();
        unbindCarService();
    }

    @Override
    public void setInterfaceShown(boolean shown) {
        carController.setInterfaceShown(shown);
    }


    @Override
    public void onBackPressed() {
        AppLog.debug(TAG, "onBackPressed()");
        FragmentManager mgr = getSupportFragmentManager();
        List<Fragment> fragments = mgr.getFragments();
        for (Fragment fragment : fragments) {
            if (null != fragment && !fragment.isHidden()) {
                if (fragment instanceof AbstractFragment) {
                    AbstractFragment page = (AbstractFragment) fragment;
                    if (page.onBackPressed()) {
                        return;
                    }
                } else {
                    mgr.beginTransaction().remove(fragment).commit();
                }
            }
        }
        super.onBackPressed();
    }

    private void bindCarService() {
        Intent service = new Intent(ActivityMain.this, SelfBalancingCarService.class);
        bindService(service, serviceConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    private void unbindCarService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void setListener(CarListener listener) {
        carController.setListener(listener);
    }

    @Override
    public void removeListener(CarListener listener) {
        carController.removeListener(listener);
    }

    @Override
    public Map<String, SelfBalancingCar> getCars() {
        return carController.getCars();
    }

    @Override
    public SelfBalancingCar getSelectedCar() {
        return carController.getSelectedCar();
    }

    @Override
    public void selectCar(String address) {
        carController.selectCar(address);
    }

    @Override
    public boolean isScanning() {
        return carController.isScanning();
    }

    /**
     * Starts scanning.
     */
    public void startScanning() {
        startScan();
    }

    /**
     * Stops scanning.
     */
    public void stopScanning() {
        stopScan();
    }

    @Override
    public void startScan() {
        carController.startScan();
    }

    @Override
    public void stopScan() {
        carController.stopScan();
    }

    /**
     * Reconnects to the last connected car, or to another known one.
     */
    public void autoConnect() {
        requestAutoConnect();
    }

    /**
     * Tells the controller that the device screen is shown again.
     */
    public void refreshConnection() {
        setInterfaceShown(true);
    }

    public void startCarService() {
        // Calls create on the controller. This is separate from attachService, which runs only
        // when the service connection is established.
        carController.create();
    }

    public void requestStopScan() {
        carController.requestStopScan();
    }

    public void requestAutoConnect() {
        carController.autoConnect();
    }

    /**
     * The cast requires the service's binder to be a SelfBalancingCarService.LocalBinder; the
     * service it returns is handed to the controller. A dropped connection tears the controller
     * down through onDestroy.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SelfBalancingCarService.LocalBinder binder = (SelfBalancingCarService.LocalBinder) service;
            carController.attachService(binder.getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            carController.onDestroy();
        }
    };

}
