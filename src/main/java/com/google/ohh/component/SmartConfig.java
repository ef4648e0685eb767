/*
 * Drives Espressif EspTouch smart configuration of a device from the phone's current Wi-Fi
 * network, and reports each stage to Browser.Set under Joky* keys. InitData checks location
 * permission, an active Wi-Fi connection and a non-5 GHz frequency before setWifiName reports the
 * connected SSID. Authority re-requests the permissions when it is handed InitData's permission
 * message. Go posts an EsptouchAsyncTask3 to the main handler, which builds the EsptouchTask under
 * mLock in the background, and Cancel interrupts that task under the same lock.
 * mEsptouchAsyncTask3 holds the run in progress and is cleared by Cancel or by a finished,
 * non-cancelled result.
 */
package com.google.ohh.component;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;
import com.google.ohh.MainActivity;

import java.util.List;

public class SmartConfig {
    /**
     * Created lazily by setWifiName and read by Go and doInBackground, so Go must not run before
     * setWifiName has run at least once.
     */
    public EspWifiAdminSimple mWifiAdmin = null;
    /**
     * The run in progress, or null when there is none; Cancel uses it to reach the running
     * EsptouchTask.
     */
    public EsptouchAsyncTask3 mEsptouchAsyncTask3;
    public Context context;

    public SmartConfig(Context context){
        this.context = context;
    }

    public void InitData(){
        // Both permissions must be granted; otherwise the permission message is sent, which
        // Authority recognises so it can request them.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            Log.d("OhhTest","xxxxxxxxxxxxxxxxx2");
            // Checks run in order, Wi-Fi first and then band, and the first failure reports its
            // message and stops, so setWifiName is reached only on a connected non-5 GHz network.
            if (!isWiFi()){
                Log.d("OhhTest", "请开启WIFI");
                Browser.Set("JokySettingFail", "请开启WIFI");
                return;
            }
            if (isWifi5G()){
                Log.d("OhhTest", "不支持5G");
                Browser.Set("JokySettingFail", "不支持5G网络");
                return;
            }
            setWifiName();
        }else{
            Log.d("OhhTest","xxxxxxxxxxxxxxxxx1");
            Browser.Set("JokySettingFail", "需要定位权限才可以配置网络");
        }
    }

    public void setWifiName(){
        // The admin object is created once and reused for later SSID and BSSID lookups.
        if (mWifiAdmin == null) {
            mWifiAdmin = new EspWifiAdminSimple(MainActivity.context);
        }
        Browser.Set("JokySetAccount", mWifiAdmin.getWifiConnectedSsid());
    }

    public void Authority(String text){
        Log.d("OhhTest", "text:" + text);
        // Matches the exact text InitData sends when permission is missing; the request is posted
        // to the main handler and uses request code 1.
        if(text.contains("需要定位权限才可以配置网络")){
            Log.d("OhhTest", "text:sssssssss");
            MainActivity.MainHandler.post( new Runnable() {
                public void run() {
                    ActivityCompat.requestPermissions(MainActivity.context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},  1);
                }
            });
        }
    }


    /**
     * Called for each device that reports back during a run; it only logs, and the results are
     * handled in onPostExecute.
     */
    private IEsptouchListener myListener = new IEsptouchListener() {
        @Override
        public void onEsptouchResultAdded(IEsptouchResult result) {
            Log.d("OhhTest", "onEsptouchResultAdded");
        }
    };

    public void Go(String account, String password){
        // AsyncTask.execute must be called on the main thread, hence the post. The parameters are
        // the SSID, the BSSID of the current connection, the password and the wanted result count
        // "1".
        MainActivity.MainHandler.post( new Runnable() {
            public void run() {
                mEsptouchAsyncTask3 = new EsptouchAsyncTask3();
                mEsptouchAsyncTask3.execute(account, mWifiAdmin.getWifiConnectedBssid(), password, "1");
            }
        });
    }

    public void Cancel(){
        Log.d("OhhTest","xxxxxxxxxxxxxxxxx1");
        if (mEsptouchAsyncTask3 == null) {
            return;
        }
        // Holding mLock means the task is either not yet built or fully built with its listener;
        // if doInBackground has not built it yet, nothing is interrupted and the run stays
        // referenced.
        synchronized (mEsptouchAsyncTask3.mLock) {
            if (mEsptouchAsyncTask3.mEsptouchTask != null) {
                Log.d("OhhTest","xxxxxxxxxxxxxxxxx2");
                mEsptouchAsyncTask3.mEsptouchTask.interrupt();
                Browser.Set("JokySetLoading", "取消成功");
                mEsptouchAsyncTask3 = null;
            }
        }
    }

    public class EsptouchAsyncTask3 extends AsyncTask<String, Void, List<IEsptouchResult>> {

        /**
         * Guards creation of mEsptouchTask so that Cancel never sees it half set up.
         */
        public final Object mLock = new Object();
        public IEsptouchTask mEsptouchTask;

        @Override
        protected void onPreExecute() {
            Log.d("OhhTest", "onPreExecute");
            Browser.Set("JokySetLoading", "true");
        }

        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            int taskResultCount = -1;
            synchronized (mLock) {
                // params[0] is the SSID text from Go, converted by mWifiAdmin; params[3] "1"
                // parses to a count of 1.
                String apSsid = mWifiAdmin.getWifiConnectedSsidAscii(params[0]);
                String apBssid = params[1];
                String apPassword = params[2];
                String taskResultCountStr = params[3];
                taskResultCount = Integer.parseInt(taskResultCountStr);
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, context);
                mEsptouchTask.setEsptouchListener(myListener);
            }
            // Runs outside the lock so that Cancel can take mLock and interrupt the task while it
            // executes.
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            // Only the first result decides the outcome; a cancelled run updates nothing here,
            // because Cancel already reported and cleared the reference.
            IEsptouchResult firstResult = result.get(0);
            if (!firstResult.isCancelled()) {
                if (firstResult.isSuc()) {
                    // Lists at most five devices; with 7 results the loop stops at count 5 and the
                    // note reports 2 more.
                    StringBuilder sb = new StringBuilder();
                    int count = 0;
                    for (IEsptouchResult resultInList : result) {
                        sb.append("配置成功" + "\r\nbssid = " + resultInList.getBssid() + "\r\nInetAddress = " + resultInList.getInetAddress().getHostAddress() + "\r\n");
                        count++;
                        if (count >= 5) {
                            break;
                        }
                    }
                    if (count < result.size()) {
                        sb.append("\nthere's " + (result.size() - count) + " more result(s) without showing\n");
                    }
                    Log.d("OhhTest", sb.toString());
                    Browser.Set("JokySetLoading", "配置成功");
                    mEsptouchAsyncTask3 = null;
                } else {
                    Browser.Set("JokySetLoading", "配置失败");
                    Log.d("OhhTest","配置失败,请重试。");
                    mEsptouchAsyncTask3 = null;
                }
            }
        }

    }

    public boolean isWiFi() {
        ConnectivityManager cm = (ConnectivityManager) MainActivity.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isWifi5G() {
        int freq = 0;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Above API 21 the connection reports its frequency directly; API 21 and older use the
        // scan lookup below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            freq = wifiInfo.getFrequency();
        }
        else {
            // Older APIs: look up the frequency of the current SSID in the scan results
            String currentSSID = wifiInfo.getSSID();
            // getSSID returns the name in double quotes, so "\"Home\"" becomes Home; a value of
            // two characters or fewer leaves freq at 0.
            if (currentSSID != null && currentSSID.length() > 2) {
                String ssidWithoutQuote = currentSSID.substring(1, currentSSID.length() - 1);
                List<ScanResult> wifiScanResultList = wifiManager.getScanResults();
                for (ScanResult scanResult : wifiScanResultList) {
                    if (scanResult.SSID.equals(ssidWithoutQuote)) {
                        freq = scanResult.frequency;
                        break;
                    }
                }
            }
        }
        // Frequency is in MHz: 5180 falls in the 4900–5900 range and returns true, 2412 returns
        // false, and a frequency left at 0 counts as not 5 GHz.
        return (freq > 4900 && freq < 5900) ? true : false;
    }
}
