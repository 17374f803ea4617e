/*
 * Runs the Baidu location client for the life of the service and stores each fix in static AppCfg
 * fields. initClient sets the options and starts the client. The listener stores each non-null
 * fix, and its Handler calls requestLocation again after a delay, which brings the next fix back
 * to the listener. Binding hands out the service itself through MyBinder.
 */
package com.talrarex.tmi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.talrarex.tmi.app.AppCfg;

/**
 * Starts location on creation and keeps writing each fix into AppCfg, re-requesting every minute
 * after a fix, until the service is destroyed.
 */
public class LocationService extends Service {

    /**
     * Returned from every onBind call so a bound client can reach this service through MyBinder.
     */
    private IBinder binder = new MyBinder();

    public class MyBinder extends Binder {

        public LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Static, so each initClient call replaces it and onDestroy stops only the latest client.
     */
    public static LocationClient mLocClient;
    public BMapManager bmapManager;

    public BDLocationListener myListener = new MyLocationListenner();
    public LocationClientOption option;

    @Override
    public void onCreate() {
        System.out.println("定位服务自动启动了");
        super.onCreate();
        initClient();
    }

    public void initClient() {
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);

        option = new LocationClientOption();
        // 设置定位模式
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // 打开gps
        option.setOpenGps(true);
        // 设置坐标类型
        option.setCoorType("bd09ll");
        // 设置是否需要地址信息
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        // 是否定位到达附近位置描述
        option.setIsNeedLocationDescribe(true);
        // 是否需要附近POI （感兴趣的点）
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(false);
        // 设置是否收集Crash信息
        option.SetIgnoreCacheException(false);
        // 设置是否开启模拟Gps信号
        option.setEnableSimulateGps(false);
        // Options are set on the client before start, so the first request already uses them.
        mLocClient.setLocOption(option);

        mLocClient.start();
        // 开始定位
        mLocClient.requestLocation();
    }

    /** Ends the locating started in onCreate: no more fixes, so no more re-requests either. */
    @Override
    public void onDestroy() {
        mLocClient.unRegisterLocationListener(myListener);
        mLocClient.stop();
        super.onDestroy();
    }

    class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix schedules nothing, so the delayed re-request loop stops until something
            // else calls requestLocation.
            if (location != null) {
                try {
                    System.out.println(location.getLongitude());
                    System.out.println(location.getLatitude());
                    System.out.println(location.getAddrStr());
                    AppCfg.longitude = location.getLongitude()+"";
                    AppCfg.latitude = location.getLatitude()+"";
                    // Longitude and latitude become text through string concatenation, in the
                    // bd09ll type set in initClient; a missing address is stored as a fixed
                    // Chinese note saying no real place name was got.
                    AppCfg.locAddr = location.getAddrStr() == null ? "未获取到实际地名" : location.getAddrStr();
                    // 1分钟后重新定位
                    myHandler.sendEmptyMessageDelayed(0, 60000L);
                } catch (Exception e) {
                    // A failure while storing retries after 3 seconds instead of the usual minute.
                    System.out.println("定位异常(网络错误)");
                    // 3秒后重新定位
                    myHandler.sendEmptyMessageDelayed(0, 3 * 1000);
                }
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }

        public void startLocation() {
            // 开始定位
            mLocClient.requestLocation();
        }

        /**
         * Built with the no-argument constructor, so it posts to the looper of the thread that
         * creates the listener; each message just requests a new fix.
         */
        public Handler myHandler = new Handler() {
            public void handleMessage(Message msg) {
                startLocation();
            }
        };
    }

    public void initEngineManager(Context context) {
    }
}
