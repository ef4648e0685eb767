/*
 * Drives a BLE smart lock from JSON commands sent by the app's web layer. Cmd dispatches on the
 * "type" field, and Init stores the password and settings, then either scans for the lock or
 * resends settings over an existing connection. The scan callback accepts a device whose name
 * contains a string derived from the password and connects to it. The GATT callback assigns Gatt
 * once services are discovered, enables TX notifications and writes a "b" settings frame to RX.
 * Later commands write short ASCII frames to RX and return early while Gatt is null; all state
 * lives in static fields shared by these callbacks.
 */
package com.google.ohh.component;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.ohh.MainActivity;
import com.google.ohh.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class BluetoothLock{
    /**
     * Set only in Init, from the password's characters after index 6, so it stays null until a
     * DeviceInit command has run.
     */
    static UUID CS_SVC_UUID;
    static UUID CS_CHARACTERISTIC_TX_UUID = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40026e0edc24");
    static UUID CS_CHARACTERISTIC_RX_UUID = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40036e0edc24");

    /**
     * Password whose derived name the scan callback looks for; Init replaces it whenever it does
     * not contain the newly received password.
     */
    static  String BluetoothPass="40016e0edc24";
    /**
     * True between a STATE_CONNECTED callback and the next other state change; Init resends
     * settings instead of rescanning only while it is true.
     */
    static boolean BluetoothStatus=false;
    /**
     * Cached lock settings, packed as '1'/'0' flags into the "b" and "o" frames.
     */
    static boolean BluetoothSmartLock=false,BluetoothVoice=false,BluetoothOpenset=false;
    /**
     * Last command received; Init reads the password and settings from it, so Cmd must store it
     * before calling Init.
     */
    static JSONObject mJson;
    /**
     * Assigned only in onServicesDiscovered, so every write path checks it for null and silently
     * drops the command before discovery.
     */
    static BluetoothGatt Gatt;
    /**
     * Password from the latest DeviceInit or DeviceNormalOpen command, also used by DeviceShare to
     * build the share key.
     */
    static String BluetoothPassServer ="";

    /**
     * PNG is lossless, so the quality argument 100 has no effect; when needRecycle is true the
     * bitmap must not be used after the call.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each branch tests the type independently, but a type matches only one branch; unknown types
     * do nothing apart from replacing mJson.
     */
    public static void Cmd(JSONObject json){
        mJson=json;
        String type=json.optString("type");
        if(type.equals("DeviceInit")){
            // Init runs here only when both checks pass; otherwise it is expected to run later
            // from onActivityResult or onRequestPermissionsResult.
            if(Tool.CheckBluetoothEnable(2)&&Tool.CheckBluetoothPermissions(4)){
                Init();
            }
        }
        if(type.equals("DeviceNormalOpen")) {
            BluetoothOpenset = mJson.optBoolean("NormalOpen");
            BluetoothPassServer=json.optString("password");
            // The flag and password are saved before this check, so a later "b" frame still
            // carries the new setting even when no connection exists yet.
            if(Gatt==null) return;
            BluetoothGattCharacteristic characteristic = Gatt.getService(BluetoothLock.CS_SVC_UUID).getCharacteristic(CS_CHARACTERISTIC_RX_UUID);
            String str="",Password=BluetoothPassServer.toUpperCase();
            if(BluetoothOpenset) str="n1";
            else str="n0";
            //0x76管理密钥，长度12byte，单列的字节顺序累加，检验码对前置的获取的蓝牙Mac地址进行累加si=12si+i+118
            //0x77管理密钥，长度12byte，双列的字节顺序累加，检验码对前置的获取的蓝牙Mac地址进行累加si=12si+i2
            int check_1=0;
            // Password must have at least 12 characters or charAt throws. For "A1B2C3D4E5F6" the
            // character codes sum to 714, so check_1 = 714 + 66 (sum of i) + 1416 (12 times 118) =
            // 2196.
            for(int i=0;i<12;i++){
                check_1=check_1+(byte)Password.charAt(i)+i+118;
            }
            int check_2=0;
            for(int i=0;i<12;i++){
                // With the same example, check_2 = 714 + 506 (sum of i squared) = 1220.
                check_2=check_2+(byte)Password.charAt(i)+i*i;
            }
            // Only the last three digits of check_1 and the last two of check_2 are sent, so the
            // example becomes "n1A1B2C3D4E5F619620", 19 characters.
            str=str+Password
                    +String.valueOf(check_1/100%10)+String.valueOf(check_1/10%10)+String.valueOf(check_1%10)
                    +String.valueOf(check_2/10%10)+String.valueOf(check_2%10);
Log.d("OhhTest",String.valueOf(str.length()));
            characteristic.setValue(str);
            Gatt.writeCharacteristic(characteristic);
        }
        if(type.equals("DeviceSmartLock")) {
            BluetoothSmartLock = mJson.optBoolean("SmartLock");
            if(Gatt==null) return;
            BluetoothGattCharacteristic characteristic = Gatt.getService(BluetoothLock.CS_SVC_UUID).getCharacteristic(CS_CHARACTERISTIC_RX_UUID);
            if(BluetoothSmartLock) characteristic.setValue("s1");
            else characteristic.setValue("s0");
            Gatt.writeCharacteristic(characteristic);
        }
        if(type.equals("DeviceHintVoice")) {
            BluetoothVoice = mJson.optBoolean("HintVoice");
            if(Gatt==null) return;
            BluetoothGattCharacteristic characteristic = Gatt.getService(BluetoothLock.CS_SVC_UUID).getCharacteristic(CS_CHARACTERISTIC_RX_UUID);
            if(BluetoothVoice) characteristic.setValue("v1");
            else characteristic.setValue("v0");
            Gatt.writeCharacteristic(characteristic);
        }
        if(type.equals("DeviceShare")) {
            // The share key is built from the password stored by an earlier command, not from this
            // command's field.
            json.optString("password");
            String Password=BluetoothPassServer.toUpperCase();
            String result = Long.toString(new Date().getTime()/1000);
            // Seconds since the epoch already have 10 digits, so this padding loop normally does
            // not run.
            for(int i = result.length();i < 10;i++){
                result = result + "0" + result;
            }
            String result1 = "";
            // Each password character is replaced by the character at the same index in the second
            // alphabet; characters outside 0-9 and A-F are dropped.
            for(int i = 0;i < Password.length();i++){
                for(int j = 0;j < 16;j++)
                    if(("0123456789ABCDEF".substring(j,j+1)).equals(Password.substring(i,i+1)))
                        result1 = result1 + "PLMOKJHGFDSAQWER".substring(j,j+1);
            }
            String result2 = "";
            // The timestamp's digits are mapped the same way, and the two results are joined into
            // the mini-program path's key parameter.
            for(int i = 0;i < result.length();i++){
                for(int j = 0;j < 16;j++)
                    if(("0123456789ABCDEF".substring(j,j+1)).equals(result.substring(i,i+1)))
                        result2 = result2 + "PLMOKJHGFDSAQWER".substring(j,j+1);
            }
            WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
            miniProgramObj.webpageUrl = "http://www.qq.com";
            miniProgramObj.userName = "gh_000000000000";
            miniProgramObj.path = "pages/blt_lock/index?key="+result1+result2;
            miniProgramObj.miniprogramType = 0;

            WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
            msg.title = "蓝牙智能锁";
            msg.description = "使用管家小奇小程序开锁";
            // The source bitmap is recycled once scaled, and the thumbnail is recycled inside
            // bmpToByteArray.
            Bitmap bmp = BitmapFactory.decodeResource(MainActivity.context.getResources(),R.drawable.bltlock);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 512, 512, true);
            bmp.recycle();
            msg.thumbData = bmpToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "";
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.message = msg;

            // Sends a chat-session share through the SDK instance held by MainActivity; the result
            // arrives outside this class.
            MainActivity.wxapi.sendReq(req);
        }
        if(type.equals("DeviceControl")) {
            // Unlike the other write commands, the password comes from this command and is not
            // stored.
            String password=json.optString("password");
            if(Gatt==null) return;
            BluetoothGattCharacteristic characteristic = Gatt.getService(BluetoothLock.CS_SVC_UUID).getCharacteristic(CS_CHARACTERISTIC_RX_UUID);
            String str="",Password=password.toUpperCase();
            // The frame carries the cached smart-lock and voice flags, then the same 12-character
            // password and checksum scheme as DeviceNormalOpen, so "o10" with the earlier example
            // gives 20 characters.
            if(BluetoothSmartLock) str="o1";
            else str="o0";
            if(BluetoothVoice) str=str+"1";
            else str=str+"0";
            //0x76管理密钥，长度12byte，单列的字节顺序累加，检验码对前置的获取的蓝牙Mac地址进行累加si=12si+i+118
            //0x77管理密钥，长度12byte，双列的字节顺序累加，检验码对前置的获取的蓝牙Mac地址进行累加si=12si+i2
            int check_1=0;
            for(int i=0;i<12;i++){
                check_1=check_1+(byte)Password.charAt(i)+i+118;
            }
            int check_2=0;
            for(int i=0;i<12;i++){
                check_2=check_2+(byte)Password.charAt(i)+i*i;
            }
            str=str+Password
                    +String.valueOf(check_1/100%10)+String.valueOf(check_1/10%10)+String.valueOf(check_1%10)
                    +String.valueOf(check_2/10%10)+String.valueOf(check_2%10);
            Log.d("OhhTest","BltUnlock send: "+str.length());
            characteristic.setValue(str);
            Gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Requires mJson to be set and Tool.mBluetoothAdapter to be non-null, since the final scan
     * call dereferences the adapter without a check.
     */
    static void Init(){
        Log.d("OhhTest","Init()");
        BluetoothPassServer=mJson.optString("password");
        // The prefix and "41016e" form the first six characters of the last UUID group, so a
        // 12-character password supplies the remaining six.
        CS_SVC_UUID = UUID.fromString("e093f3b5-00a3-a9e5-9eca-41" + "01" +"6" + "e" + BluetoothPassServer.substring(6));
        BluetoothSmartLock=mJson.optBoolean("SmartLock");
        BluetoothVoice=mJson.optBoolean("HintVoice");
        BluetoothOpenset=mJson.optBoolean("NormalOpen");
        // A new password means a different lock, so any open connection is stopped and closed and
        // control falls through to a fresh scan.
        if(!BluetoothPass.contains(BluetoothPassServer)) {
            BluetoothPass = BluetoothPassServer;
            if(Tool.mBluetoothAdapter!=null&&Gatt!=null) {
Log.d("OhhTest","xxxxxxxxxxxxxxxxxxxxx");
                Tool.mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
                Tool.mBluetoothAdapter.cancelDiscovery();
                Gatt.disconnect();
                Gatt.close();
                Gatt=null;
                BluetoothStatus=false;
            }
        }else{
            // With the same password and a live connection, only the current settings are pushed
            // as a "b" frame, and the early return skips rescanning.
            if(Tool.mBluetoothAdapter!=null&&Gatt!=null&&BluetoothStatus) {
                BluetoothGattCharacteristic characteristic = Gatt.getService(BluetoothLock.CS_SVC_UUID).getCharacteristic(CS_CHARACTERISTIC_RX_UUID);
                String str="";
                if(BluetoothSmartLock) str="b1";
                else str="b0";
                if(BluetoothVoice) str=str+"1";
                else str=str+"0";
                if(BluetoothOpenset) str=str+"1";
                else str=str+"0";
                characteristic.setValue(str);
                Gatt.writeCharacteristic(characteristic);
Log.d("OhhTest","send b");
                return;
            }
        }
        // Reached after a password change, or when there is no connected Gatt, so a scan restarts
        // after any disconnect.
        Tool.mBluetoothAdapter.getBluetoothLeScanner().startScan(mLeScanCallback);
    }

    /**
     * Returns -1 for characters that are not uppercase hex digits.
     */
    public static int hexStr2Str(char s) {
        return "0123456789ABCDEF".indexOf(s);
    }

    public static char str2HexStr(int s) {
        // Valid only for 0 to 15; larger values throw ArrayIndexOutOfBoundsException.
        return "0123456789ABCDEF".toCharArray()[s];
    }

    static ScanCallback mLeScanCallback = new ScanCallback() {// 搜索/停止搜索蓝牙设备的监听的方法Callback
        @Override
        public void onScanResult(int callbackType , ScanResult result) {// 执行成功
//                      判断设备有属性
            Log.d("OhhTest","Name = " + result.getDevice().getName() );
            Log.d("OhhTest","getAddress = " + result.getDevice().getAddress() );
            if(result.getDevice().getName()!=null) {
                String Password=BluetoothPass.toUpperCase();
                String str="";
                // Builds "QM" plus 12 hex digits taking the password's characters in the order 10,
                // 8, 6, 4, 2, 0, 11, 9, 7, 5, 3, 1, each shifted by a fixed amount modulo 16. For
                // "A1B2C3D4E5F6", index 10 is 'F' (15), and (15 + 2) % 16 = 1 gives '1'.
                str=str+"QM"+str2HexStr((hexStr2Str(Password.charAt(10)) + 2) % 16)
                        +str2HexStr((hexStr2Str(Password.charAt(8)) + 3) % 16)
                        +str2HexStr((hexStr2Str(Password.charAt(6)) + 4) % 16)
                        +str2HexStr((hexStr2Str(Password.charAt(4)) + 5) % 16)
                        +str2HexStr((hexStr2Str(Password.charAt(2)) + 2) % 16)
                        +str2HexStr((hexStr2Str(Password.charAt(0)) + 7) % 16)
                        +str2HexStr((hexStr2Str(Password.charAt(11)) + 8) % 16)
                        +str2HexStr((hexStr2Str(Password.charAt(9)) + 9) % 16)
                        +str2HexStr((hexStr2Str(Password.charAt(7)) + 10) % 16)
                        +str2HexStr((hexStr2Str(Password.charAt(5)) + 11) % 16)
                        +str2HexStr((hexStr2Str(Password.charAt(3)) + 3) % 16)
                        +str2HexStr((hexStr2Str(Password.charAt(1)) + 13) % 16);
                Log.d("OhhTest",result.getDevice().getName()+" "+str);
//                  判断是指定的设备，进行连接
                if(result.getDevice().getName().contains(str)) {
Log.d("OhhTest","connectGatt");
                    // 停止搜索/取消搜索
                    Tool.mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
//                  去连接设备，就会回调到mGattCallback的onConnectionStateChange()
                    result.getDevice().connectGatt(MainActivity.context, true, mGattCallback);
                }
            }
            super.onScanResult(callbackType, result);
        }
        @Override
        public void onScanFailed(int errorCode) {// 执行失败
            Log.d("OhhTest","error = " + errorCode);
            super.onScanFailed(errorCode);
        }
        @Override
        public void onBatchScanResults(List<ScanResult> results){// 批量执行
            Log.d("OhhTest","22222");
            super.onBatchScanResults(results);
        }
    };

    static BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {// BLE中心设备连接外设的时间传递Callback
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {// 连接状态发生变更
            // discoverServices is requested on every state change, but its result is only logged.
            Log.d("OhhTest","Connection State Changed: " + (newState == BluetoothProfile.STATE_CONNECTED ? "Connected" : "Disconnected"));
            Log.d("OhhTest",gatt.discoverServices()?"true":"false");
            if(newState==BluetoothProfile.STATE_CONNECTED){
                Tool.mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
                BluetoothStatus=true;
            }
            else {
                BluetoothStatus=false;
                // Tells the page the link is down; the connected state is reported later, through
                // the first "b" notification.
                Browser.Set("JokyLockConnectStatus","{\"status\":false,\"result\":\"\"}");
            }
            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {// 发现新服务
            Log.d("OhhTest","onServicesDiscovered = " + status );
            // Publishing gatt here is what enables the write paths in Cmd and Init.
            Gatt=gatt;
            // The TX characteristic carries notifications from the lock, and RX is only written
            // to.
            Gatt.setCharacteristicNotification(Gatt.getService(CS_SVC_UUID).getCharacteristic(CS_CHARACTERISTIC_TX_UUID), true);//开启数据接收
            for(int i=0;i<gatt.getServices().size();i++) {
                Log.d("OhhTest", gatt.getServices().get(i).getUuid().toString());
            }
            BluetoothGattCharacteristic characteristic = Gatt.getService(CS_SVC_UUID).getCharacteristic(CS_CHARACTERISTIC_RX_UUID);
            String str="";
            // Same three-flag "b" frame as Init: with smart lock on, voice off and normal-open on,
            // the frame is "b101".
            if(BluetoothSmartLock) str="b1";
            else str="b0";
            if(BluetoothVoice) str=str+"1";
            else str=str+"0";
            if(BluetoothOpenset) str=str+"1";
            else str=str+"0";
            characteristic.setValue(str);
            Gatt.writeCharacteristic(characteristic);
Log.d("OhhTest","send b");
            super.onServicesDiscovered(gatt, status);
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {// 从外设读取到一个characteristic
            String data = new String(characteristic.getValue());
            Log.d("OhhTest","onCharacteristicChanged = " + data );
            // Notifications starting with 'b' answer the settings frame and mark the lock as
            // connected; any other notification is passed to the page unchanged as switch status.
            if(data.substring(0,1).contains("b"))
                Browser.Set("JokyLockConnectStatus","{\"status\":true,\"result\":"+JSONObject.quote(data)+"}");
            else
                Browser.Set("JokyLockSwicthStatus",data);
            super.onCharacteristicChanged(gatt, characteristic);
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {// 从外设读出data
            Log.d("OhhTest","onCharacteristicRead = " + status);
            super.onCharacteristicRead(gatt, characteristic, status);
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {// 发起写向外设写入characteristic的请求时的CallBack
            Log.d("OhhTest","onCharacteristicWrite = " + status);
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
    };

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode){
            // Same request code that Cmd passes to Tool.CheckBluetoothEnable. If the user refuses,
            // the page is sent back; otherwise Init runs once permissions are confirmed.
            case 2:
                Log.d("OhhTest","resultCode："+resultCode);
                if(resultCode!=Activity.RESULT_OK){//放弃开启
                    MainActivity.WebViewMain.loadUrl("javascript:JokyGoBack()");
                }else{//同意开启
                    if(Tool.CheckBluetoothPermissions(4)) {
                        Init();
                    }
                }
                return true;
        }
        // Other request codes are left to other handlers.
        return false;
    }

    public static void onRequestPermissionsResult(boolean result){
        // On denial the page shows a warning and goes back, so Init runs only with permission
        // granted.
        if(result){
            Init();
        }else{
            Browser.Message("请开启定位权限","warn","1500");
            MainActivity.WebViewMain.loadUrl("javascript:JokyGoBack()");
        }
    }
}
