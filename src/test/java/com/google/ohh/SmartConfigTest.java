/*
 * Exercises the SmartConfig bridge methods. SmartConfigInitData checks location permission, then
 * Wi-Fi, then the band, and reports either the SSID through JokySetAccount or a reason through
 * JokySettingFail. SmartConfigGo sends the network to a Wifi.Device listening on loopback, whose
 * port is handed to EsptouchTask.devicePort. JokySetLoading reports the run: "true" first, then a
 * success, failure or cancel text.
 */
package com.google.ohh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.espressif.iot.esptouch.EsptouchTask;
import com.google.ohh.component.Browser;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.net.SocketTimeoutException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Page.class)
public class SmartConfigTest {
    /**
     * The bytes of the BSSID that Wifi.connect is given as "12:34:56:78:9a:bc".
     */
    private static final byte[] BSSID = {0x12, 0x34, 0x56, 0x78, (byte) 0x9a, (byte) 0xbc};
    private Browser bridge;

    @Before
    public void start() {
        bridge = App.start();
        // EsptouchTask.timeoutMillis is static and goFailsWhenNoDeviceAnswers lowers it to 300, so
        // each test sets it back to 60 seconds.
        EsptouchTask.timeoutMillis = 60000;
    }

    /**
     * Returns the failure text, or "account " followed by the offered SSID, so both outcomes
     * compare as one string.
     */
    private String initData(int frequency) throws JSONException {
        Wifi.connect("Home", "12:34:56:78:9a:bc", frequency);
        // The recorded page URLs are cleared first so that each call is judged on its own;
        // only5GhzBandIsRefused alternates between success and failure.
        App.Page.urls.clear();
        bridge.SmartConfigInitData();
        App.idle();
        return App.calls("JokySetAccount").isEmpty() ? App.last("JokySettingFail") : "account " + App.last("JokySetAccount");
    }

    @Test
    public void initDataOffersTheSsidOrSaysWhatIsMissing() throws Exception {
        bridge.SmartConfigInitData();
        App.idle();
        // The first check is the location permission, since none has been granted yet.
        assertEquals("需要定位权限才可以配置网络", App.last("JokySettingFail"));
        Wifi.grantLocation();
        bridge.SmartConfigInitData();
        App.idle();
        // With permission granted but no Wi-Fi joined, the next check asks for Wi-Fi to be turned
        // on.
        assertEquals("请开启WIFI", App.last("JokySettingFail"));
        assertEquals("不支持5G网络", initData(5180));
        assertEquals("account Home", initData(2412));
    }

    @Test
    public void only5GhzBandIsRefused() throws Exception {
        Wifi.grantLocation();
        assertEquals("account Home", initData(4900));
        assertEquals("不支持5G网络", initData(4901));
        assertEquals("不支持5G网络", initData(5899));
        assertEquals("account Home", initData(5900));
    }

    @Test
    public void authorityAsksForLocation() {
        bridge.SmartConfigAuthority("需要定位权限才可以配置网络");
        App.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(MainActivity.context).getLastRequestedPermission();
        // Both location permissions are asked for under request code 1.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
    }

    /**
     * The device port has to be set before SmartConfigGo, and InitData runs first so the app has
     * the connected network before Go.
     */
    private Wifi.Device go() throws Exception {
        Wifi.grantLocation();
        Wifi.connect("Home", "12:34:56:78:9a:bc", 2412);
        Wifi.Device device = new Wifi.Device();
        EsptouchTask.devicePort = device.port();
        bridge.SmartConfigInitData();
        bridge.SmartConfigGo("Home", "secret");
        App.idle();
        assertEquals("true", App.last("JokySetLoading"));
        return device;
    }

    @Test
    public void goSendsTheNetworkAndSucceedsWhenADeviceAnswers() throws Exception {
        try (Wifi.Device device = go()) {
            List<byte[]> request = device.receive();
            // The request's length-prefixed fields are the SSID, the six BSSID bytes and the
            // password, in that order.
            assertEquals("Home", new String(request.get(0)));
            assertArrayEquals(BSSID, request.get(1));
            assertEquals("secret", new String(request.get(2)));
            // The device answers with its own BSSID and IP address, and the second JokySetLoading
            // call then reports success.
            device.answer(new byte[]{1, 2, 3, 4, 5, 6}, new byte[]{(byte) 192, (byte) 168, 1, 9});
            assertEquals(2, App.await("JokySetLoading", 2).size());
            assertEquals("配置成功", App.last("JokySetLoading"));
        }
    }

    @Test
    public void goFailsWhenNoDeviceAnswers() throws Exception {
        // With a 300 ms timeout and no answer from the device, the run ends with the failure text.
        EsptouchTask.timeoutMillis = 300;
        try (Wifi.Device device = go()) {
            assertEquals(2, App.await("JokySetLoading", 2).size());
            assertEquals("配置失败", App.last("JokySetLoading"));
        }
    }

    @Test
    public void cancelEndsTheRunWithoutAResult() throws Exception {
        try (Wifi.Device device = go()) {
            device.receive();
            bridge.SmartConfigCancel();
            App.idle();
            // Cancelling reports at once.
            assertEquals("取消成功", App.last("JokySetLoading"));
            Thread.sleep(300);
            App.idle();
            // Still two calls after waiting, so the cancelled run never reports a success or
            // failure of its own.
            assertEquals(2, App.calls("JokySetLoading").size());
            device.socket.setSoTimeout(1000); // a running task sends every half second
            assertThrows(SocketTimeoutException.class, device::receive);
        }
    }
}
