/*
 * Wi-Fi provisioning for an ESP device, driven by JSON commands, with replies and progress events
 * sent as JSON strings through Browser.Set under the key "AppSmartconfig". checkWifi reads the
 * current connection into a StateResult. cmd dispatches on the "cmd" field: it can report the
 * SSID, start or stop provisioning, or open the system Wi-Fi picker. A start builds a request from
 * the given SSID and password, the BSSID of the current connection, and six reserved bytes packed
 * from fmid and msgid. One provisioner is created lazily and reused, and ProvisionListener
 * forwards its callbacks to the page.
 */
package com.google.ohh.component;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.ohh.MainActivity;
import com.provision.EspProvisioner;
import com.provision.EspProvisioningListener;
import com.provision.EspProvisioningRequest;
import com.provision.EspProvisioningResult;
import com.provision.TouchNetUtil;

import java.net.InetAddress;

import org.json.JSONObject;

public class Smartconfig2 {
    private WifiManager mWifiManager;
    private Context context;
    private EspProvisioner mProvisioner;
    private static Smartconfig2 instance;
    /**
     * Returns the shared instance; only the context from the first creating call is used, and
     * contexts passed later are ignored.
     */
    public static  Smartconfig2 getInstance(Context context){
        if(instance == null){
            synchronized (Smartconfig2.class){
                instance = new Smartconfig2(context);
            }
        }
        return instance;
    }
    /**
     * Keeps the application context rather than the passed one, and takes the WifiManager from it.
     */
    public Smartconfig2(Context context){
        this.context = context.getApplicationContext();
        mWifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * When Wi-Fi is not connected this returns early, with wifiConnected false and only the
     * message set; permissionGranted and locationRequirement are never set here and keep their
     * defaults.
     */
    public StateResult checkWifi() {
        StateResult result = new StateResult();
        result.wifiConnected = false;
        StringBuilder message = new StringBuilder();


        WifiInfo info = mWifiManager.getConnectionInfo();
        if (!TouchNetUtil.isWifiConnected(mWifiManager)) {
            message.append("请先连上WiFi");
            result.message = message.toString();
            return result;
        }

        String ssid = TouchNetUtil.getSsidString(info);

        InetAddress address;
        // Address fallback order: the IPv4 held in WifiInfo when it is non-zero, else an interface
        // IPv4 lookup, else IPv6; the result may still be null.
        if (info.getIpAddress() != 0) {
            address = TouchNetUtil.getAddress(info.getIpAddress());
        } else if ((address = TouchNetUtil.getIPv4Address()) == null) {
            address = TouchNetUtil.getIPv6Address();
        }


        result.wifiConnected = true;
        result.message = message.toString();
        result.is5G = TouchNetUtil.is5G(info.getFrequency());
        // A 5 GHz link replaces the message but leaves wifiConnected true, so callers must check
        // is5G themselves.
        if(result.is5G){
            result.message = "当前连接的是5GWiFi设备仅支持2.4GWi-Fi";
        }
        result.ssid = ssid;
        // Prefers the raw SSID bytes from WifiInfo and falls back to the string encoded in the
        // platform default charset.
        result.ssidBytes = TouchNetUtil.getRawSsidBytesOrElse(info, ssid.getBytes());
        result.bssid = info.getBSSID();
        result.address = address;

        return result;
    }

    public static class StateResult {
        /**
         * 附加信息
         */
        public CharSequence message = null;

        /**
         * 是否授予定位权限
         */
        public boolean permissionGranted = false;

        /**
         * 是否启用定位服务
         */
        public boolean locationRequirement = false;

        /**
         * 是否连上WiFi
         */
        public boolean wifiConnected = false;

        /**
         * 检测到连上的WiFi是否是5G (ESP不支持5G)
         */
        public boolean is5G = false;

        /**
         * ip地址
         */
        public InetAddress address = null;

        /**
         * SSID String类型
         */
        public String ssid = null;

        /**
         * SSID byte数组类型
         */
        public byte[] ssidBytes = null;

        /**
         * 路由器的BSSID(也就是MAC地址)
         */
        public String bssid = null;

    }
    /**
     * A missing "cmd" makes optString return an empty string, and any unmatched command does
     * nothing.
     */
    public void cmd(JSONObject msg){
        String cmd = msg.optString("cmd");
        if(cmd.equals("wifiinf")){
            StateResult result = checkWifi();
            // If ssid is null, String.valueOf turns it into the text "null", which is then sent
            // quoted.
            Browser.Set("AppSmartconfig","{\"cmd\":\"wifiinf\",\"ssid\":"+JSONObject.quote(String.valueOf(result.ssid))+"}");
        }else if(cmd.equals("start")){
            String ssid = msg.optString("ssid");
            String password = msg.optString("password");
            int fmid = msg.optInt("fmid");
            int msgid = msg.optInt("msgid");
            // Stops any running session first, so only one provisioning run is active on the
            // reused provisioner.
            if(mProvisioner == null){
                mProvisioner = new EspProvisioner(context.getApplicationContext());
            }
            if(mProvisioner.isProvisioning()){
                mProvisioner.stopProvisioning();
            }
            EspProvisioningRequest request = genRequest(ssid,password ,fmid,msgid);
            mProvisioner.startProvisioning(request,new ProvisionListener());
        }else if(cmd.equals("stop")){
            if(mProvisioner!= null && mProvisioner.isProvisioning()){
                mProvisioner.stopProvisioning();
            }
        }
        else  if(cmd.equals("wifichange")){
            Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
            intent.putExtra("only_access_points", true);
            intent.putExtra("extra_prefs_show_button_bar", true);
            intent.putExtra("wifi_enable_next_on_connect", true);
            // Opens the system Wi-Fi picker from the activity held in MainActivity.context, with
            // request code 1.
            MainActivity.context.startActivityForResult(intent,1);
        }
    }
    private byte[] getBssidBytes() {
        String bssidText = mWifiManager.getConnectionInfo().getBSSID();
        // Returns null when there is no BSSID, and genRequest passes that null to the builder as
        // is.
        return bssidText == null ? null : TouchNetUtil.convertBssid2Bytes(bssidText);
    }
    private EspProvisioningRequest genRequest(String ssid,String password,int fmid,int msgid){
        // fmid is packed big-endian into bytes 0 to 3 and msgid into bytes 4 and 5, so only the
        // low 16 bits of msgid survive; for example fmid 70000 gives 0,1,17,112 and msgid 300
        // gives 1,44.
        byte[] reserved = new byte[6];
        reserved[0] = (byte) ((fmid/ 256/ 256/ 256)% 256);
        reserved[1] = (byte) ((fmid/ 256/ 256)% 256);
        reserved[2] = (byte) ((fmid/ 256)% 256);
        reserved[3] = (byte) (fmid% 256);
        reserved[4] = (byte) ((msgid/ 256)% 256);
        reserved[5] = (byte) (msgid% 256);
        // The AES key is null and the SSID bytes use the default charset, which can differ from
        // the raw bytes checkWifi reports.
        return new EspProvisioningRequest.Builder(context.getApplicationContext())
                .setSSID(ssid.getBytes())
                .setBSSID(getBssidBytes())
                .setPassword(password ==null ? null : password.getBytes())
                .setAESKey(null)
                .setReservedData(reserved)
                .build();
    }
    /**
     * Each callback sends only the event name; the provisioning result and the exception are not
     * passed to the page.
     */
    private class ProvisionListener implements EspProvisioningListener {

        @Override
        public void onStart() {
            Log.d("OhhTest","onStart");
            Browser.Set("AppSmartconfig","{\"cmd\":\"onStart\"}");
        }

        @Override
        public void onResponse(EspProvisioningResult result) {
            Log.d("OhhTest","onResponse");
            Browser.Set("AppSmartconfig","{\"cmd\":\"onResponse\"}");
        }

        @Override
        public void onStop() {
            Log.d("OhhTest","onStop");
            Browser.Set("AppSmartconfig","{\"cmd\":\"onStop\"}");
        }

        @Override
        public void onError(Exception e) {
            Log.d("OhhTest","onError");
            Browser.Set("AppSmartconfig","{\"cmd\":\"onError\"}");
        }

    }
}
