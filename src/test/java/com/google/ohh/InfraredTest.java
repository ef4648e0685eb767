/*
 * Exercises the first infrared command entry of the bridge, where each JSON command carries a type
 * field. It covers remote matching by brand, saving a matched remote's codes, the set-top box
 * search by location and operator, and air-conditioner control per device MAC. Commands go to
 * KookongCmd and are followed by App.idle, and answers are read from the Joky-named page calls.
 * The saved list and its id come from the latest JokySaveDeviceBrandCodeResult. The location step
 * needs a permission result and a fix passed straight to the static Location listener, and the
 * search settles only once the main looper has advanced 3 seconds.
 */
package com.google.ohh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.google.ohh.component.Browser;
import com.google.ohh.component.Location;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Kookong.Cmd from the page: matching a remote, saving its codes, the STB search, AC control. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Page.class)
public class InfraredTest {
    /**
     * Both location permissions; the tests grant them to the shadow application and pass them back
     * through onRequestPermissionsResult.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private Browser bridge;

    @Before
    public void start() {
        bridge = App.start();
    }

    private void cmd(String json) {
        bridge.KookongCmd(json);
        App.idle();
    }

    /**
     * Returns the argument array of the latest save result: the saved list as a JSON string at
     * index 0 and its id text at index 1.
     */
    private static JSONArray result() throws Exception {
        List<String> calls = App.calls("JokySaveDeviceBrandCodeResult");
        return App.args(calls.get(calls.size() - 1));
    }

    /**
     * Finds the code of the first entry with the given name, or returns null if no entry has it.
     */
    private static String code(JSONArray list, String name) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("name").equals(name)) return list.getJSONObject(i).getString("code");
        }
        return null;
    }

    @Test
    public void acDeviceControlSendsOnceAfterThePresses() throws Exception {
        // DeviceInit with a MAC and remote id loads that MAC's status; a new MAC starts off, at
        // 26.
        cmd("{\"type\":\"DeviceInit\",\"dev_mac\":\"AA:01\",\"device_type\":5,\"device_id\":\"2011\"}");
        assertEquals("{\"winddirection\":true,\"windSpeed\":1,\"mode\":5,\"status\":false,\"temp\":\"26\"}", App.last("JokySetAcStatus"));
        cmd("{\"type\":\"AcControl\",\"index\":\"add\"}");
        // A key pressed while off gives only a message; index 0 of JokyMessage is this first one.
        assertEquals("关机下不能使用", App.args(App.calls("JokyMessage").get(0)).getString(0));
        // The status updates after every press, but no code has been sent yet.
        for (String key : new String[]{"dy", "add", "add", "fl"}) cmd("{\"type\":\"AcControl\",\"index\":\"" + key + "\"}");
        assertEquals("{\"winddirection\":true,\"windSpeed\":2,\"mode\":5,\"status\":true,\"temp\":\"28\"}", App.last("JokySetAcStatus"));
        assertEquals(0, App.calls("JokySendDeviceCode").size());
        // Sleeping 1.6 s of real time and then idling lets the deferred send run once for all four
        // presses.
        Thread.sleep(1600);
        App.idle();
        assertEquals(1, App.calls("JokySendDeviceCode").size());
        // The single code has an H900L450 header, then 40 bits each written as H56 followed by L56
        // or L169, then a final H56.
        assertTrue(App.last("JokySendDeviceCode").matches("H900L450(H56L(56|169)){40}H56"));

        // AcSaveStatus stores the state, so the same MAC reloads it while a different MAC starts
        // off.
        cmd("{\"type\":\"AcSaveStatus\"}");
        cmd("{\"type\":\"DeviceInit\",\"dev_mac\":\"AA:01\",\"device_type\":5,\"device_id\":\"2011\"}");
        assertEquals("{\"winddirection\":true,\"windSpeed\":2,\"mode\":5,\"status\":true,\"temp\":\"28\"}", App.last("JokySetAcStatus"));
        cmd("{\"type\":\"DeviceInit\",\"dev_mac\":\"AA:02\",\"device_type\":5,\"device_id\":\"2011\"}");
        assertEquals(false, new JSONObject(App.last("JokySetAcStatus")).getBoolean("status"));
    }

    @Test
    public void acRemoteIsSteppedAndSavedWithItsLists() throws Exception {
        cmd("{\"type\":\"DeviceInit\",\"dev_mac\":\"AA:03\"}");
        cmd("{\"type\":\"GetDeviceBrand\",\"device\":\"AC\"}");
        assertEquals(201, new JSONArray(App.last("JokyGetDeviceBrand")).getJSONObject(0).getInt("brandId"));
        cmd("{\"type\":\"GetDeviceBrandCode\",\"index\":0}");
        assertEquals("关闭(1/3)", App.last("JokyGetDeviceBrandCode"));
        // In SendDeviceBrandCode, index 2 steps forward and index 1 steps back, clamped at the
        // ends: 1, 2, 3, 3, 2.
        int[][] steps = {{2, 2}, {2, 3}, {2, 3}, {1, 2}};
        for (int[] step : steps) {
            cmd("{\"type\":\"SendDeviceBrandCode\",\"index\":" + step[0] + "}");
            assertEquals("关闭(" + step[1] + "/3)", App.last("JokyGetDeviceBrandCode"));
        }
        // Index 0 sends the current candidate and moves to the next key, while the counter stays
        // at 2 of 3.
        cmd("{\"type\":\"SendDeviceBrandCode\",\"index\":0}");
        assertTrue(App.last("JokySendDeviceBrandCode").startsWith("H900L450H56"));
        assertEquals("打开(2/3)", App.last("JokyGetDeviceBrandCode"));
        cmd("{\"type\":\"DeviceBrandCodeSuccess\"}");
        // This call name ends in a space, and the lookup must match it exactly.
        assertEquals("ok", App.last("JokySaveDeviceBrandCodeShow "));

        // HeatingActive is requested but answered with a message, and the saved list holds off, on
        // and two groups of 14.
        cmd("{\"type\":\"SaveDeviceBrandCode\",\"RefrigerationActive\":true,\"HeatingActive\":true,\"AutoActive\":true}");
        assertEquals("该空调不具备制热模式", App.last("JokyMessage"));
        JSONArray saved = result();
        assertEquals("2012_5", saved.getString(1));
        JSONArray list = new JSONArray(saved.getString(0));
        // 2 + 14 + 14 = 30 entries, so the last one is at index 29.
        assertEquals(2 + 14 + 14, list.length());
        assertEquals("关闭", list.getJSONObject(0).getString("name"));
        assertEquals("打开", list.getJSONObject(1).getString("name"));
        assertEquals("冷十七", list.getJSONObject(2).getString("name"));
        assertEquals("三十", list.getJSONObject(29).getString("name"));
        // The 冷 entry and the plain entry for the same temperature carry different codes.
        assertNotEquals(code(list, "冷二六"), code(list, "二六"));
    }

    @Test
    public void tvRemoteIsMatchedAndSaved() throws Exception {
        cmd("{\"type\":\"GetDeviceBrand\",\"device\":\"TV\"}");
        cmd("{\"type\":\"GetDeviceBrandCode\",\"index\":0}");
        assertEquals("电源(1/2)", App.last("JokyGetDeviceBrandCode"));
        // The same stepping rule as for the AC: index 2 moves forward to 2 of 2, and index 1 moves
        // back.
        cmd("{\"type\":\"SendDeviceBrandCode\",\"index\":2}");
        assertEquals("电源(2/2)", App.last("JokyGetDeviceBrandCode"));
        cmd("{\"type\":\"SendDeviceBrandCode\",\"index\":1}");
        cmd("{\"type\":\"SendDeviceBrandCode\",\"index\":0}");
        assertTrue(App.last("JokySendDeviceBrandCode").startsWith("H900L450H56L169"));
        cmd("{\"type\":\"DeviceBrandCodeSuccess\"}");
        // A TV remote is confirmed over two keys before ok appears.
        assertEquals("音量+(1/2)", App.last("JokyGetDeviceBrandCode"));
        cmd("{\"type\":\"DeviceBrandCodeSuccess\"}");
        assertEquals("ok", App.last("JokySaveDeviceBrandCodeShow "));
        cmd("{\"type\":\"SaveDeviceBrandCode\"}");
        JSONArray saved = result();
        assertEquals("1011_2", saved.getString(1));
        List<String> names = new ArrayList<>();
        JSONArray list = new JSONArray(saved.getString(0));
        for (int i = 0; i < list.length(); i++) names.add(list.getJSONObject(i).getString("name"));
        // Seven names are saved, with no separate power entry.
        assertEquals(List.of("打开", "关闭", "静音", "音量＋", "音量－", "频道＋", "频道－"), names);
    }

    /**
     * Builds a fix holding only province, city and district, and hands it to the static listener
     * as a location update.
     */
    private void answerLocation(String province, String city, String district) {
        AMapLocation fix = new AMapLocation("lbs");
        fix.setProvince(province);
        fix.setCity(city);
        fix.setDistrict(district);
        Location.mLocationListener.onLocationChanged(fix);
    }

    @Test
    public void setTopBoxSearchByPlaceAndOperator() throws Exception {
        cmd("{\"type\":\"GetDeviceBrand\",\"device\":\"STB\"}");
        // An STB search first asks for location permission with request code 3.
        assertEquals(3, shadowOf(MainActivity.context).getLastRequestedPermission().requestCode);
        shadowOf(MainActivity.context.getApplication()).grantPermissions(LOCATION);
        MainActivity.context.onRequestPermissionsResult(3, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        answerLocation("浙江省", "杭州市", "西湖区");
        // Advancing the main looper by 3 s lets the search finish and report the operators.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        JSONArray operators = new JSONObject(App.last("JokyGetDeviceOperator")).getJSONArray("spList");
        assertEquals(401, operators.getJSONObject(0).getInt("spId"));

        // Operator 401 leads straight to stepping a remote; 402 instead offers an IPTV list whose
        // first remote id is 4021.
        cmd("{\"type\":\"GetDeviceOperatorBrand\",\"index\":0,\"spId\":401}");
        assertEquals("电源(1/2)", App.last("JokyGetDeviceBrandCode"));
        cmd("{\"type\":\"GetDeviceOperatorBrand\",\"index\":1,\"spId\":402}");
        assertEquals(4021, new JSONArray(App.last("JokyGetDeviceOperatorIptvBrand")).getJSONObject(0).getJSONArray("remotes").getJSONObject(0).getInt("rid"));
        // Clearing the recorded calls ensures that the prompt read next comes from the IPTV
        // choice.
        App.Page.urls.clear();
        cmd("{\"type\":\"GetDeviceOperatorIptvBrand\",\"index\":0}");
        assertEquals("电源(1/2)", App.last("JokyGetDeviceBrandCode"));

        // no fix within 3 s
        cmd("{\"type\":\"GetDeviceBrand\",\"device\":\"STB\"}");
        // With permission already granted and no fix sent, 3 s pass and the search ends with a
        // failure message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("获取定位信息失败", App.last("JokyMessage"));
    }

    @Test
    public void powerKeyVariantsAlternateBetweenOnAndOff() throws Exception {
        shadowOf(MainActivity.context.getApplication()).grantPermissions(LOCATION);
        cmd("{\"type\":\"GetDeviceBrand\",\"device\":\"STB\"}");
        answerLocation("浙江省", "杭州市", "西湖区");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        cmd("{\"type\":\"GetDeviceOperatorBrand\",\"index\":0,\"spId\":401}");
        cmd("{\"type\":\"DeviceBrandCodeSuccess\"}");
        cmd("{\"type\":\"SaveDeviceBrandCode\"}");
        JSONArray saved = result();
        assertEquals("4011_1", saved.getString(1));
        JSONArray list = new JSONArray(saved.getString(0));
        String on = code(list, "打开"), off = code(list, "关闭");
        // Splitting before each H or L gives 67 tokens for each code, and exactly one token
        // differs between the on and off codes.
        String[] a = on.split("(?=[HL])"), b = off.split("(?=[HL])");
        assertEquals(67, a.length);
        assertEquals(67, b.length);
        int differ = 0;
        for (int i = 0; i < a.length; i++) if (!a[i].equals(b[i])) differ++;
        assertEquals(1, differ);

        // a TV remote saved in between (seven codes) leaves this remote's on and off codes as they were
        cmd("{\"type\":\"GetDeviceBrand\",\"device\":\"TV\"}");
        cmd("{\"type\":\"GetDeviceBrandCode\",\"index\":0}");
        cmd("{\"type\":\"DeviceBrandCodeSuccess\"}");
        cmd("{\"type\":\"DeviceBrandCodeSuccess\"}");
        cmd("{\"type\":\"SaveDeviceBrandCode\"}");
        assertEquals("1011_2", result().getString(1));
        cmd("{\"type\":\"GetDeviceBrand\",\"device\":\"STB\"}");
        cmd("{\"type\":\"GetDeviceOperatorBrand\",\"index\":0,\"spId\":401}");
        cmd("{\"type\":\"DeviceBrandCodeSuccess\"}");
        cmd("{\"type\":\"SaveDeviceBrandCode\"}");
        // Saving the same STB remote again yields the same list and id as the first save.
        assertEquals(saved.toString(), result().toString());
    }
}
