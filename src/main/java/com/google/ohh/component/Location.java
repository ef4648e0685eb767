/*
 * Gets a single AMap position fix, with its address, for callers that poll for it. Init must run
 * first to build the client; startLocation clears Flag and starts a request, and on success the
 * listener later sets mlocation and Flag. A failed or null fix leaves Flag false and mlocation at
 * its previous value.
 */
package com.google.ohh.component;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * The phone's place for the set-top box search (Kookong.GetLocation): one AMap fix with its
 * address. Flag tells whether the last startLocation got one; mlocation holds it.
 */
public class Location {

    public static boolean Flag = false;
    public static AMapLocation mlocation;
    static AMapLocationClient mLocationClient;

    public static AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (location != null && location.getErrorCode() == 0) {
                mlocation = location;
                Flag = true;
                LogManage.Print("定位：" + location.getProvince() + location.getCity() + location.getDistrict());
            } else if (location != null) {
                LogManage.Print("定位失败：" + location.getErrorCode() + "," + location.getErrorInfo());
            }
        }
    };

    public static void Init(Context context) {
        // Later calls keep the first client, so the options are set only once.
        if (mLocationClient != null) {
            return;
        }
        // The application context keeps the client from holding on to an activity.
        mLocationClient = new AMapLocationClient(context.getApplicationContext());
        mLocationClient.setLocationListener(mLocationListener);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setOnceLocation(true);
        option.setNeedAddress(true);
        mLocationClient.setLocationOption(option);
    }

    public static void startLocation() {
        // Cleared first so that a caller polling Flag sees only this request's result;
        // mLocationClient is null until Init has run.
        Flag = false;
        mLocationClient.startLocation();
    }
}
