/*
 * Static helpers: hex conversion between bytes and strings, random hex keys, a version check that
 * fills Config from a JSON response, and Bluetooth, location-permission and installed-app checks
 * against MainActivity.context. The Bluetooth check stores the manager and adapter in public
 * static fields on each call. The permission and enable checks return false right after launching
 * the system request, whose answer arrives with the given request code.
 */
package com.google.ohh.component;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.ohh.MainActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Tool {
    public static BluetoothManager bluetoothManager;
    public static BluetoothAdapter mBluetoothAdapter;
    /**
     * Writes two lowercase hex digits per byte, high nibble first; masking with 0xf undoes sign
     * extension, so byte -1 gives "ff" and 0x0A gives "0a", and null gives an empty string.
     */
    public static String array2string(byte[] a){
        char[] hex = { '0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f' };
        StringBuffer s = new StringBuffer();
        int i, j, k;
        if(a != null){
            for(i=0 ; i<a.length; i++){
                k = a[i];
                j = (k>>4) & 0xf;
                s.append(hex[j]);
                j = (k>>0) & 0xf;
                s.append(hex[j]);
            }
        }
        return s.toString();
    }

    /**
     * Expects an even number of hex digits in either case, so "0aFF" gives {0x0A, (byte) 0xFF}; an
     * odd length throws StringIndexOutOfBoundsException on the final pair.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Reads one block of at most 1024 bytes and parses it as a JSON object with versions, update,
     * update_hint and update_url; missing keys become empty strings through optString. Any failure
     * is only printed, the Config fields keep their earlier values, and true is returned in every
     * case.
     */
    public static boolean HttpGetVersions(String url){
        HttpURLConnection conn = null;
        try{
            conn = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = new BufferedInputStream(conn.getInputStream());
            byte[] buff = new byte[1024];
            in.read(buff, 0, buff.length);
            String data = new String(buff, "utf-8");
            Log.d("OhhTest","HttpGetVersions2:"+data);
            JSONObject jsonObject = new JSONObject(data);
            Config.versions_server = jsonObject.optString("versions");
            Config.update_server = jsonObject.optString("update");
            Config.update_server_hint = jsonObject.optString("update_hint");
            Config.update_server_url = jsonObject.optString("update_url");
            in.close();
        }catch(MalformedURLException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }catch (JSONException e){
            e.printStackTrace();
        }finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return true;
    }


    /**
     * Gives the character's position in "0123456789ABCDEF" after upper-casing, so 'a' and 'A' both
     * give 10.
     */
    private static byte charToByte(char c){
        String string = new String();
            string = string + c;
        return (byte)"0123456789ABCDEF".indexOf(string.toUpperCase().charAt(0));
    }

    /**
     * Returns null for null, empty or odd-length input; otherwise packs two digits per byte, so
     * "1f" becomes {0x1F}.
     */
    public static byte[] hexString2Bytes(String hexString){
        if(hexString == null || hexString.equals("")){
            return null;
        }
        if(hexString.length() % 2 != 0){
            return null;
        }

        hexString = hexString.toUpperCase();
        int len = hexString.length() / 2;
        byte[] d = new byte[len];
        char[] hc = hexString.toCharArray();
        for(int i=0; i<len; i++){
            int p = 2 * i;
            d[i] = (byte)(charToByte(hc[p++]) << 4 | charToByte(hc[p]));
        }
        return d;
    }

    /**
     * Refreshes both static fields on every call. If the adapter is missing or off, it starts the
     * system enable request with requestCode and returns false.
     */
    public static boolean CheckBluetoothEnable(int requestCode){
        bluetoothManager = (BluetoothManager)MainActivity.context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()){
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            MainActivity.context.startActivityForResult(enableBtIntent, requestCode);
            return false;
        }
        return true;
    }

    public static boolean CheckBluetoothPermissions(int requestCode){
        // Returns true only if both location permissions are already granted; otherwise it asks
        // for both and returns false without waiting for the answer.
        if(ContextCompat.checkSelfPermission(MainActivity.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(MainActivity.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            return true;
        }else{
            // requestCode is passed back in the permission result.
            ActivityCompat.requestPermissions(MainActivity.context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},  requestCode);
            return false;
        }
    }

    /**
     * Scans every installed package for an exact name match; a null or empty name returns false
     * without querying.
     */
    public static boolean checkAppInstalled(String packageName) {
        if(packageName == null || packageName.isEmpty()) {
            return false;
        }
        List<PackageInfo> pinfo = MainActivity.context.getPackageManager().getInstalledPackages(0);
        if(pinfo != null && !pinfo.isEmpty()) {
            for(int i = 0; i < pinfo.size(); i++) {
                if(packageName.equals(pinfo.get(i).packageName)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * length random hex digits, e.g. a 32-digit mesh key.
     */
    public static String getRandomString(int length) {
        // Draws (length + 1) / 2 bytes and then trims: length 5 takes 3 bytes, which give 6 hex
        // digits, and keeps the first 5.
        byte[] random = new byte[(length + 1) / 2];
        new SecureRandom().nextBytes(random);
        return array2string(random).substring(0, length);
    }
}
