/*
 * Drives the Smartconfig2 bridge through JSON commands in Smartconfig2Cmd. Results arrive as
 * AppSmartconfig calls whose JSON holds a cmd name and, for wifiinf, an ssid. start sends a
 * provisioning request to a Wifi.Device, whose port is handed to EspProvisioner.devicePort. Before
 * each test, the static instance is cleared through reflection and the app is started. After each
 * test, a stop command ends any run that is left.
 */
package com.google.ohh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.ohh.component.Browser;
import com.google.ohh.component.Smartconfig2;
import com.provision.EspProvisioner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Page.class)
public class Smartconfig2Test {
    private Browser bridge;

    @Before
    public void open() throws Exception {
        Field instance = Smartconfig2.class.getDeclaredField("instance"); // one per app run
        instance.setAccessible(true);
        // The field is static, so it is set on a null target.
        instance.set(null, null);
        bridge = App.start();
    }

    @After
    public void close() {
        bridge.Smartconfig2Cmd("{\"cmd\":\"stop\"}");
        App.idle();
    }

    /** The cmd of each AppSmartconfig call. */
    private static List<String> events(int count) throws Exception {
        // Waits until count AppSmartconfig calls exist, then returns their cmd names in call
        // order.
        List<String> events = new ArrayList<>();
        for (String call : App.await("AppSmartconfig", count)) {
            events.add(new JSONObject(App.args(call).getString(0)).getString("cmd"));
        }
        return events;
    }

    private static String ssid() throws Exception {
        // Reads the ssid from the latest AppSmartconfig call only.
        return new JSONObject(App.last("AppSmartconfig")).getString("ssid");
    }

    @Test
    public void wifiinfGivesTheSsid() throws Exception {
        bridge.Smartconfig2Cmd("{\"cmd\":\"wifiinf\"}");
        App.idle();
        // With no Wi-Fi joined, the ssid field holds the text "null".
        assertEquals("null", ssid());
        Wifi.connect("Home", "12:34:56:78:9a:bc", 2412);
        bridge.Smartconfig2Cmd("{\"cmd\":\"wifiinf\"}");
        App.idle();
        assertEquals("Home", ssid());
    }

    private Wifi.Device provision() throws Exception {
        Wifi.connect("Home", "12:34:56:78:9a:bc", 2412);
        Wifi.Device device = new Wifi.Device();
        EspProvisioner.devicePort = device.port();
        // fmid and msgid are sent as JSON numbers; the request's fourth field shows how they are
        // packed.
        bridge.Smartconfig2Cmd("{\"cmd\":\"start\",\"ssid\":\"Home\",\"password\":\"secret\",\"fmid\":16909060,\"msgid\":70000}");
        App.idle();
        return device;
    }

    @Test
    public void startSendsTheRequestAndReportsTheDevice() throws Exception {
        try (Wifi.Device device = provision()) {
            List<byte[]> request = device.receive();
            assertEquals("Home", new String(request.get(0)));
            assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9a, (byte) 0xbc}, request.get(1));
            assertEquals("secret", new String(request.get(2)));
            // fmid 0x01020304 in bytes 0-3, msgid 70000 (0x11170) as its low 16 bits in bytes 4-5
            assertArrayEquals(new byte[]{1, 2, 3, 4, 0x11, 0x70}, request.get(3));
            device.answer(new byte[]{1, 2, 3, 4, 5, 6}, new byte[]{(byte) 192, (byte) 168, 1, 9});
            // onStart comes when the run begins, and onResponse comes after the device answers.
            assertEquals(List.of("onStart", "onResponse"), events(2));
            bridge.Smartconfig2Cmd("{\"cmd\":\"stop\"}");
            // An explicit stop adds onStop after the response.
            assertEquals(List.of("onStart", "onResponse", "onStop"), events(3));
        }
    }

    @Test
    public void startWhileProvisioningStopsTheFirstRun() throws Exception {
        try (Wifi.Device device = provision()) {
            device.receive();
            // A second start without fmid and msgid, sent while the first run waits, stops that
            // run before the new one reports onStart.
            bridge.Smartconfig2Cmd("{\"cmd\":\"start\",\"ssid\":\"Home\",\"password\":\"secret\"}");
            assertEquals(List.of("onStart", "onStop", "onStart"), events(3));
        }
    }

    @Test
    public void wifichangeOpensTheWifiPicker() {
        bridge.Smartconfig2Cmd("{\"cmd\":\"wifichange\"}");
        App.idle();
        ShadowActivity.IntentForResult picker = shadowOf(MainActivity.context).getNextStartedActivityForResult();
        // wifichange opens the system Wi-Fi picker for a result, under request code 1.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", picker.intent.getAction());
        assertEquals(1, picker.requestCode);
    }
}
