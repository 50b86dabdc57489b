/*
 * Shows a map with the device's position and heading. onCreateContentView initializes the map SDK
 * and inflates the layout. onInitPage wires three radio buttons that switch the location layer
 * between normal, compass and following modes, and configures a LocationClient for bd09ll fixes
 * every 1000 ms, starting it once location permission is available. MyLocationListenner stores the
 * latest latitude, longitude and radius and pushes a MyLocationData. onSensorChanged stores the
 * heading and rebuilds the same data from those stored values, so the marker always combines the
 * last fix with the last heading. onDestroy unregisters both listeners and stops the client.
 */
package com.wellebex.locationgmu;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.widget.PageBaseFragment;

/**
 * description:地图Fragment
 */
public class Locationfragment extends PageBaseFragment implements SensorEventListener {

    //声明地图控件
    private TextureMapView mMapView;

    /**
     * Obtained from mMapView in onInitPage; the click handlers and both listeners use it, so they
     * depend on onInitPage having run first.
     */
    private BaiduMap mBaiduMap;

    /**
     * Each mode switch wraps this value, together with mCurrentMarker, in a new
     * MyLocationConfiguration.
     */
    private MyLocationConfiguration.LocationMode mCurrentMode;

    LocationClient mLocClient;

    /**
     * Radius of the last fix, kept so that heading-only updates still draw the last known
     * accuracy.
     */
    private float mCurrentAccracy;

    private Double lastX = 0.0;//最近一次方向传感器的值

    /**
     * Heading in whole degrees, truncated from the sensor reading; it is also read by each new
     * location fix.
     */
    private int mCurrentDirection = 0;

    BitmapDescriptor mCurrentMarker;

    /**
     * Rebuilt and pushed to the map by both the location listener and the sensor callback.
     */
    private MyLocationData locData;

    private SensorManager mSensorManager;

    RadioButton buttonNom;
    RadioButton buttonFoll;
    RadioButton buttonCpmpass;

    /**
     * 当前定位点
     */
    private double mCurrentLat = 0.0;

    /**
     * Until the first fix arrives, heading updates use these 0.0 starting values as the marker
     * position.
     */
    private double mCurrentLon = 0.0;

    /**
     * Cleared by the first fix, so only that fix recenters and zooms the map; later fixes only
     * move the marker.
     */
    boolean isFirstLoc = true;

    /**
     * Registered with mLocClient in onInitPage and unregistered in onDestroy.
     */
    public MyLocationListenner myListener = new MyLocationListenner();

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //在使用SDK各组件之前初始化context信息，传入ApplicationContext
        SDKInitializer.initialize(getActivity().getApplicationContext());
        // Inflated with no parent; the map SDK was initialized above because this layout contains
        // the mtexturemap view.
        View content = View.inflate(getActivity(), R.layout.location, null);
        return content;
    }

    @Override
    protected void onInitPage() {
        Button button = (Button) findViewById(R.id.buttonLoca);
        buttonNom = (RadioButton) findViewById(R.id.buttonNom);
        buttonFoll = (RadioButton) findViewById(R.id.buttonFoll);
        buttonCpmpass = (RadioButton) findViewById(R.id.buttonCpmpass);

        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        //地图初始化
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;

        // Checked to match the initial NORMAL mode.
        buttonNom.setChecked(true);
        // 定位模式切换
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each case sets its own button checked. NORMAL and FOLLOWING also animate the
                // overlook back to 0, while COMPASS leaves the tilt as it is.
                switch (v.getId()) {
                    case R.id.buttonNom:
                        buttonNom.setChecked(true);
                        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
                        mBaiduMap.setMyLocationConfiguration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
                        MapStatus.Builder builder = new MapStatus.Builder();
                        //设置俯视角
                        builder.overlook(0);
                        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                        break;
                    case R.id.buttonCpmpass:
                        buttonCpmpass.setChecked(true);
                        mCurrentMode = MyLocationConfiguration.LocationMode.COMPASS;
                        mBaiduMap.setMyLocationConfiguration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
                        break;
                    case R.id.buttonFoll:
                        buttonFoll.setChecked(true);
                        mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
                        mBaiduMap.setMyLocationConfiguration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
                        //重置俯视角
                        MapStatus.Builder builderview = new MapStatus.Builder();
                        builderview.overlook(0);
                        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builderview.build()));
                        break;
                    default:
                        break;
                }
            }
        };

        buttonNom.setOnClickListener(listener);
        buttonFoll.setOnClickListener(listener);
        buttonCpmpass.setOnClickListener(listener);

        // 地图初始化
        mMapView = (TextureMapView) findViewById(R.id.mtexturemap);
        mBaiduMap = mMapView.getMap();
        //设置为普通地图
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        //设置不显示缩放级别（+ - 号）
        mMapView.showZoomControls(false);
        // 开启定位图层
        mBaiduMap.setMyLocationConfiguration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));

        // 定位初始化
        mLocClient = new LocationClient(getActivity());
        // The listener is registered before any start call, so the first fix is not missed.
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // 设置坐标类型
        option.setCoorType("bd09ll");
        // 设置扫描间隔，单位是毫秒
        option.setScanSpan(1000);
        // The location layer is enabled before the client starts delivering fixes.
        mBaiduMap.setMyLocationEnabled(true);
        mLocClient.setLocOption(option);

        // Lets the user start locating again, for example after permission was refused, by
        // reapplying the same option object and starting the client.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //地图定位开启
                mBaiduMap.setMyLocationEnabled(true);
                //设置定位参数
                mLocClient.setLocOption(option);
                mLocClient.start();
            }
        });

        //判断sdk版本是否大于23（安卓6.0以上）
        if (Build.VERSION.SDK_INT >= 23) {
            // Only coarse permission is checked, but when it is denied both coarse and fine are
            // requested together.
            int locationPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
            if (locationPermission == PackageManager.PERMISSION_DENIED) {
                String[] permiss = new String[2];
                permiss[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
                permiss[1] = Manifest.permission.ACCESS_FINE_LOCATION;
                // On success the client starts; on failure only a toast appears, and the client
                // stays stopped until the locate button is pressed.
                PermissionsHelper.checkPermission(getActivity(), permiss, new PermissionCallBack() {
                    //授权成功的回调
                    @Override
                    public void onSucessed(Bundle data) {
                        mLocClient.start();
                    }

                    //授权失败的回调
                    @Override
                    public void onFailed(Bundle data) {
                        Toast.makeText(getActivity(), "获取定位权限失败！", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                mLocClient.start();
            }
        } else {
            // Below API 23 permissions are granted at install time, so the client starts at once.
            mLocClient.start();
        }
    }

    //开启传感器
    @Override
    public void onVisible() {
        // The map is resumed and the orientation listener registered each time the page becomes
        // visible; the listener stays registered until onDestroy.
        mMapView.onResume();
        super.onVisible();
        //为系统的方向传感器注册监听器
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * For the orientation sensor, DATA_X is the azimuth in degrees, 0 to 360.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        //方向传感器变化值
        double x = sensorEvent.values[SensorManager.DATA_X];
        // lastX is updated on every event, so the threshold compares consecutive readings: a slow
        // drift of 10.0, 10.8, 11.6 never differs by more than 1 and never redraws.
        if (Math.abs(x - lastX) > 1.0) {
            // The cast truncates, so 123.9 becomes 123.
            mCurrentDirection = (int) x;
            locData = new MyLocationData.Builder()
                    .accuracy(mCurrentAccracy)
                    //方向传感器变化值设置方向
                    .direction(mCurrentDirection)
                    .latitude(mCurrentLat)
                    .longitude(mCurrentLon)
                    .build();
            mBaiduMap.setMyLocationData(locData);
        }
        lastX = x;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onDestroy() {
        // Both guards cover the case where onInitPage never ran, leaving these fields null.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        if (mLocClient != null) {
            // Unregistering before stop keeps any further fix from reaching the map.
            mLocClient.unregisterLocationListener(myListener);
            mLocClient.stop();
        }
        super.onDestroy();
    }

    /**
     * Receives each location fix, stores it for the sensor path and draws the marker with the
     * current heading.
     */
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // map view 销毁后不再处理新接收的位置
            if (location == null || mMapView == null) {
                return;
            }
            // Saved so that onSensorChanged can rebuild the marker at the last position.
            mCurrentLat = location.getLatitude();
            mCurrentLon = location.getLongitude();
            mCurrentAccracy = location.getRadius();
            locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    //此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(mCurrentDirection)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude())
                    .build();
            // 设置定位数据
            mBaiduMap.setMyLocationData(locData);

            if (isFirstLoc) {
                isFirstLoc = false;
                // Centers the map on the first fix at zoom 18.
                LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
                MapStatus.Builder builder = new MapStatus.Builder();
                //更新地图状态，第一次加载出来后定位
                builder.target(ll).zoom(18.0f);
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            }
        }

        public void onReceivePoi(BDLocation bdLocation) {

        }

    }
}
