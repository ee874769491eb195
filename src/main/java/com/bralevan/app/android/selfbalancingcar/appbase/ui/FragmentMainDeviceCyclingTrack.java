/*
 * Draws the rider's GPS track on a map while following speed, distance and maximum-speed values
 * from the selected car. The map uses this activity as its location source: activate starts a
 * high-accuracy location client, and onLocationChanged feeds each fix to the map's dot. At most
 * once every two seconds, it appends the fix to the polyline if the rider has moved more than 10
 * m. onPause calls deactivate, which stops the client and resets the track anchor. onStart and
 * onCarUpdate keep speed, tripDistance, connected and maxSpeed in step with the car. maxSpeed is
 * adjusted per car type stored in preferences, and maxDistance turns it into metres per two
 * seconds.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;

import unnamed.AppLog;
import unnamed.CarModel;
import unnamed.SelfBalancingCar;
import unnamed.CarController;

/**
 * 骑行轨迹界面
 */

public class FragmentMainDeviceCyclingTrack extends AbstractAppCompatActivity implements AMapLocationListener, LocationSource, CarController.CarListener {
    public static final String TAG = "FragmentMainDeviceCyclingTrack";
    /**
     * Milliseconds that must pass between two accepted location fixes.
     */
    private static final int INTERVAL = 2000;// 每2秒更新定位
    /**
     * 1000 / 3600, which turns km/h into m/s.
     */
    private static final float KMH_TO_MS = 0.2777778F;// Km/h To m/s
    private AMap aMap;
    private MapView mapView;
    /**
     * Map-supplied callback set in activate and cleared in deactivate; fixes reach the map's
     * location dot through it.
     */
    private OnLocationChangedListener mListener;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    private TextView errorView;
    private TextView titleView;
    private View backView;
    /**
     * Holds every point drawn so far; redrawTrack rebuilds the visible line from it.
     */
    private PolylineOptions mPolylineOptions;
    private Polyline mPolyline;
    /**
     * Time of the last accepted fix; deactivate resets it to 0 so the first fix after resuming is
     * accepted at once.
     */
    private long mLastUpdateTimestamp;
    /**
     * Anchor of the last drawn point; distances are measured from it, and null means the next fix
     * starts the track.
     */
    private AMapLocation mLastLocation;
    private CarController deviceManager;
    private SelfBalancingCar mSelectedDevice;
    private float speed;
    private float maxSpeed;
    private float tripDistance;
    private boolean connected;
    private boolean enable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceManager = ActivityMain.carController;
        setContentView(R.layout.fragment_main_map);
        backView = findViewById(R.id.action_bar_button_back);
        titleView = (TextView) findViewById(R.id.action_bar_title);
        mapView = (MapView) findViewById(R.id.map_view);
        // The MapView must receive the saved state here; the other lifecycle methods forward
        // onResume, onPause, onDestroy and onSaveInstanceState to it.
        mapView.onCreate(savedInstanceState);
        errorView = (TextView) findViewById(R.id.errorText);
        backView.setOnClickListener(new CyclingTrackBackClickListener());
        initMap();
        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("titleName");
            titleView.setText(title);
        }
    }

    private void initMap() {
        // The guard makes map setup run only once per activity instance.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.moveCamera(CameraUpdateFactory.zoomTo(18.0f));
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
            myLocationStyle.strokeColor(getResources().getColor(R.color.map_stroke));// 设置圆形的边框颜色
            myLocationStyle.radiusFillColor(getResources().getColor(R.color.map_solid));// 设置圆形的填充颜色

            myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
            aMap.setMyLocationStyle(myLocationStyle);

            // Registering this activity as the location source lets the map call activate and
            // deactivate.
            aMap.setLocationSource(this);// 设置定位监听
            aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
            aMap.setMyLocationEnabled(true);// 显示定位层并可触发定位
            if (isChineseLocale()) {
                aMap.setMapLanguage("zh_cn");
            } else {
                aMap.setMapLanguage("en");
            }
            // The options object lives for the whole activity, so points added before a pause stay
            // in the track.
            mPolylineOptions = new PolylineOptions().color(Color.RED);
        }
    }

    /**
     * 获取本机的语言设置,以确定对应地图的语言设置。
     *
     * @return 若语言设置为中文则返回true,其它返回false
     */
    private boolean isChineseLocale() {
        String language = getResources().getConfiguration().locale.getLanguage();
        // Example: language "zh" returns true and gives Chinese map labels; "en" returns false.
        return language != null && language.endsWith("zh");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (deviceManager != null) {
            deviceManager.setListener(this);
            mSelectedDevice = deviceManager.getSelectedCar();
            // Car values are read only when the car is connected; otherwise they are all set to
            // zero.
            if (mSelectedDevice != null && mSelectedDevice.getState() == 3) { // 3 表示已连接
                mSelectedDevice.showSpeedInformationPage();
                speed = mSelectedDevice.getSpeed();
                tripDistance = mSelectedDevice.getDistance();
                connected = true;
                // maxSpeed holds the adjusted maximum speed, the value maxDistance converts.
                maxSpeed = adjustSpeedLimit(mSelectedDevice.getUserMaxSpeed());
            } else {
                connected = false;
                speed = 0.0f;
                tripDistance = 0.0f;
                maxSpeed = 0.0f;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        deactivate();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (deviceManager != null) {
            deviceManager.removeListener(this);
            if (mSelectedDevice != null) {
                mSelectedDevice.showHomePage();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (locationClient != null)
            locationClient.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mapView.onSaveInstanceState(outState);
    }


    @Override
    public void onLocationChanged(AMapLocation location) {
        AppLog.debug("FragmentMainDeviceCyclingTrack", "----onLocationChanged----");
        if (location == null || location.getErrorCode() != 0) {
            if (null != location) {
                AppLog.error(TAG, "location failed,errorCode"
                        + location.getErrorCode() + ": " + location.getErrorInfo());
            } else {
                AppLog.error(TAG, "onLocationChanged aMapLocation is null");
            }
            return;
        }
        // Only fixes with error code 0 get this far, so the map dot never shows a failed fix.
        mListener.onLocationChanged(location);// 显示系统小圆点
        errorView.setVisibility(View.GONE);
        // Example: fixes arriving 1500 ms apart are skipped; one arriving 2100 ms after the last
        // accepted fix is processed.
        if (System.currentTimeMillis() - mLastUpdateTimestamp > INTERVAL) {
            mLastUpdateTimestamp = System.currentTimeMillis();
            if (mLastLocation == null) {
                //第一次画起点时没有移动的距离，所以设置坐标为当前位置。
                mPolylineOptions.add(new LatLng(location.getLatitude(), location.getLongitude()));
                redrawTrack();
                mLastLocation = location;
                // The first drawn point also resets the zoom to 18.
                aMap.moveCamera(CameraUpdateFactory.zoomTo(18.f));
            } else {
                LatLng lastPosition = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                float distance = AMapUtils.calculateLineDistance(new LatLng(location.getLatitude(), location.getLongitude()), lastPosition);
                // Example: a maxSpeed of 18 km/h gives 18 * 2 * 0.2777778, or about 10 m per two
                // seconds; the value is only logged here.
                float maxDistance = maxDistance();
                //大于10米认为车子移动，并且按2秒一个的频率画点。
                if (distance > 10) {
                    mPolylineOptions.add(new LatLng(location.getLatitude(), location.getLongitude()));
                    redrawTrack();
                    mLastLocation = location;
                }
                AppLog.debug("FragmentMainDeviceCyclingTrack", "distance:" + distance + ";maxDistance:" + maxDistance);
            }
        }
    }

    /**
     * 根据点坐标重新画轨迹
     */
    private void redrawTrack() {
        if (mPolyline != null) {
            // Removing the old line before adding the rebuilt one keeps a single polyline on the
            // map.
            mPolyline.remove();
        }
        mPolyline = aMap.addPolyline(mPolylineOptions);
    }


    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        // A client is only created when none exists; deactivate nulls it, so a later activate
        // builds a fresh one.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
            //设置定位监听
            locationClient.setLocationListener(this);
            //设置为高精度定位模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        mListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
        // With the anchor cleared, the first fix after resuming is drawn at once and is joined to
        // the points already kept.
        mLastLocation = null;
        mLastUpdateTimestamp = 0;
    }

    @Override
    public void onCarSelected(SelfBalancingCar device) {
        mSelectedDevice = device;
        if (mSelectedDevice != null) {
            mSelectedDevice.showSpeedInformationPage();
        }
    }

    @Override
    public void onScanStateChanged(boolean success) {
        //nothing to do
    }

    @Override
    public void onCarUpdate(SelfBalancingCar device, int type, Object data) {
        if (device != mSelectedDevice) {
            return;
        }

        switch (type) {
            case 10000: // 连接状态改变
                // A connection change resets maxSpeed and speed but keeps tripDistance.
                connected = mSelectedDevice.getState() == 3;
                maxSpeed = 0.0f;
                speed = 0.0f;
                break;
            case 10207: // trip distance
                // The payload must be an Integer, and its value is stored as a float.
                tripDistance = (Integer) data;
                maxSpeed = adjustSpeedLimit(mSelectedDevice.getUserMaxSpeed());
                break;
            case 10208:
                speed = (Float) data;
                break;
            case 10210: // 用户最高速度
                // The payload must be a Float; the raw user maximum is adjusted for the configured
                // car type.
                maxSpeed = adjustSpeedLimit((Float) data);
                break;
            case 10223: // 型号
                // A model change recomputes maxSpeed from the car's current user maximum.
                maxSpeed = adjustSpeedLimit(mSelectedDevice.getUserMaxSpeed());
                break;
            case 10227: // 设备唤醒
                Boolean asleep = (Boolean) data;
                if (asleep) {
                    speed = 0.0f;
                    tripDistance = 0.0f;
                    maxSpeed = 0.0f;
                }
                break;
        }
    }

    /**
     * 根据设备类型，车子速度不同 初始化修改速度值
     */
    private float adjustSpeedLimit(float originSpeed) {
        SharedPreferences sp = getSharedPreferences("app.conf", Context.MODE_PRIVATE);
        // The car type is stored under "show_speed_adjustment_feature" and defaults to TYPE_1; a
        // stored name that matches no constant makes valueOf throw IllegalArgumentException.
        CarModel.CarType carType = CarModel.CarType.valueOf(sp.getString("show_speed_adjustment_feature", CarModel.CarType.TYPE_1.name()));
        float adjustedSpeed;
        if (carType == CarModel.CarType.TYPE_1) {
            adjustedSpeed = originSpeed;
        } else if (carType == CarModel.CarType.TYPE_2 && originSpeed < 16.0f) {
            adjustedSpeed = originSpeed + 5.0f;
        } else if (carType == CarModel.CarType.TYPE_2 && originSpeed >= 16.0f) {
            adjustedSpeed = 34.0f;
        } else {
            adjustedSpeed = -1.0f;
        }
        return adjustedSpeed;
    }

    /**
     * 速度（Km/h）换算成2秒内移动的距离（单位米）
     */
    private float maxDistance() {
        // Uses the two-second sampling interval: km/h times 2 s times the m/s factor.
        return maxSpeed * 2 * KMH_TO_MS;
    }

    class CyclingTrackBackClickListener implements View.OnClickListener {

        private CyclingTrackBackClickListener() {}

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.action_bar_button_back) {
                FragmentMainDeviceCyclingTrack.this.finish();
            }

        }
    }
}
