/*
 * Exercises the Bluetooth lock bridge under Robolectric. Each test sends JSON commands through the
 * Browser bridge and runs the main looper with App.idle. It then checks what Radio saw written to
 * the simulated lock, or which page functions App recorded. The lock is a simulated BLE device
 * with a notify characteristic and a write characteristic, and Radio.advertise hands it to
 * whatever scans are running. The component's statics are reset before each test so that no link,
 * status or password carries over from an earlier test.
 */
package com.google.ohh.component;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import com.google.ohh.App;
import com.google.ohh.MainActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Page.class)
public class BluetoothLockTest {
    /**
     * The lock notifies on TX and the app writes to RX, matching the properties given in lock().
     */
    static final String TX = "e093f3b5-00a3-a9e5-9eca-40026e0edc24", RX = "e093f3b5-00a3-a9e5-9eca-40036e0edc24";
    /**
     * A JSON fragment with a leading comma, so cmd can append it straight after the type field.
     */
    static final String SETTINGS = ",\"password\":\"0123456789ab\",\"SmartLock\":true,\"HintVoice\":false,\"NormalOpen\":true";
    Browser bridge;
    BluetoothDevice lock;

    @Before
    public void start() {
        // These statics belong to the component, not to the app instance, so they are cleared here
        // or a previous test's link would still look live.
        BluetoothLock.Gatt = null;
        BluetoothLock.BluetoothStatus = false;
        BluetoothLock.BluetoothPass = "40016e0edc24";
        bridge = App.start();
        // By default the radio is on and location is granted, so DeviceInit can go straight to
        // scanning.
        Radio.set(true, true);
        lock = lock("BLT-QMCBA94732106E", "AA:BB:CC:DD:EE:02", "6789ab");
    }

    /**
     * The service UUID ends with code. The tests pair it with the last six characters of the
     * password in use: 6789ab for 0123456789ab, and 987654 for fedcba987654.
     */
    static BluetoothDevice lock(String name, String address, String code) {
        return Radio.device(name, address, Radio.service("e093f3b5-00a3-a9e5-9eca-41016e" + code, 1,
                Radio.characteristic(TX, PROPERTY_NOTIFY), Radio.characteristic(RX, PROPERTY_WRITE)));
    }

    /**
     * more must be empty or start with a comma. App.idle lets the command's queued work and any
     * GATT answers run before the test checks anything.
     */
    void cmd(String type, String more) {
        bridge.BluetoothLockCmd("{\"type\":\"" + type + "\"" + more + "}");
        App.idle();
    }

    void connect() {
        cmd("DeviceInit", SETTINGS);
        Radio.advertise(lock);
        App.idle();
    }

    @Test
    public void initConnectsTheLockNamedByThePasswordAndSendsItsSettings() throws Exception {
        // This device has the same service code but a different name and address. The assert below
        // shows it is never linked, even though it is advertised first.
        BluetoothDevice other = lock("BLT-QMCBA94732106F", "AA:BB:CC:DD:EE:03", "6789ab");
        cmd("DeviceInit", SETTINGS);
        Radio.advertise(other);
        Radio.advertise(lock);
        App.idle();
        assertNull(Radio.link(other));
        // Finding the right lock ends the scan.
        assertTrue(Radio.scans().isEmpty());
        // The first frame is "b" followed by one digit per switch in SmartLock, HintVoice,
        // NormalOpen order: true, false, true gives b101.
        assertEquals("b101", Radio.written(lock));

        Radio.notify(lock, TX, "b101");
        App.idle();
        // The status call carries a JSON string whose result echoes the lock's notified text.
        JSONObject status = new JSONObject(App.args(App.calls("JokyLockConnectStatus").get(0)).getString(0));
        assertTrue(status.getBoolean("status"));
        assertEquals("b101", status.getString("result"));
        Radio.notify(lock, TX, "o1ok");
        App.idle();
        // Text other than the status frame goes to the page raw, through a different function.
        assertEquals("o1ok", App.args(App.calls("JokyLockSwicthStatus").get(0)).getString(0));
    }

    @Test
    public void initAgainResendsTheSettingsAndANewPasswordDropsTheLink() throws Exception {
        connect();
        // On a live link a repeated DeviceInit with the same password rewrites the settings frame
        // without scanning: false, true, false gives b010.
        cmd("DeviceInit", ",\"password\":\"0123456789ab\",\"SmartLock\":false,\"HintVoice\":true,\"NormalOpen\":false");
        assertEquals("b010", Radio.written(lock));
        assertTrue(Radio.scans().isEmpty());

        cmd("DeviceInit", ",\"password\":\"fedcba987654\"");
        // A different password closes the current GATT client.
        assertTrue(shadowOf(Radio.link(lock)).isClosed());
        BluetoothDevice next = lock("BLT-QM7AD0F6CF25FB", "AA:BB:CC:DD:EE:04", "987654");
        Radio.advertise(next);
        App.idle();
        // The new init gave no switches, and HintVoice=true from the previous init is not kept, so
        // every digit is 0.
        assertEquals("b000", Radio.written(next));
    }

    @Test
    public void commandsWithoutALiveLinkWriteNothing() {
        cmd("DeviceInit", SETTINGS);
        // Without a link nothing is written, yet the new SmartLock value is kept: the later init
        // frame reads b001 rather than b101.
        cmd("DeviceSmartLock", ",\"SmartLock\":false");
        // DeviceControl with no link is dropped, so it never appears as the last write.
        cmd("DeviceControl", ",\"password\":\"0123456789ab\"");
        Radio.advertise(lock);
        App.idle();
        assertEquals("b001", Radio.written(lock));

        // Once the password changes, the old link is gone, so the two switch commands that follow
        // leave b001 as the last write.
        cmd("DeviceInit", ",\"password\":\"fedcba987654\"");
        cmd("DeviceHintVoice", ",\"HintVoice\":true");
        cmd("DeviceNormalOpen", ",\"NormalOpen\":true,\"password\":\"fedcba987654\"");
        assertEquals("b001", Radio.written(lock));
    }

    @Test
    public void switchesWriteTheirFrames() {
        connect();
        cmd("DeviceSmartLock", ",\"SmartLock\":false");
        // Each switch command writes its own short frame of a letter and the new digit.
        assertEquals("s0", Radio.written(lock));
        cmd("DeviceHintVoice", ",\"HintVoice\":true");
        assertEquals("v1", Radio.written(lock));
        cmd("DeviceNormalOpen", ",\"NormalOpen\":true,\"password\":\"0123456789ab\"");
        // The NormalOpen frame carries the new value 1, then the password in upper case, then
        // further digits.
        assertEquals("n10123456789AB13862", Radio.written(lock));
    }

    @Test
    public void controlFrameCarriesTheSwitchesAndCheckDigits() {
        connect();
        // The control frame carries the password it is given, in upper case, not the one used at
        // init.
        cmd("DeviceControl", ",\"password\":\"fedcba987654\"");
        assertEquals("o10FEDCBA98765421438", Radio.written(lock));
    }

    @Test
    public void shareSendsTheKeyToTheMiniProgram() throws Exception {
        connect();
        final IWXAPI sdk = MainActivity.wxapi;
        final List<Object> sent = new ArrayList<>();
        // The proxy forwards every call to the real SDK and records sendReq's request and its
        // return value.
        MainActivity.wxapi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (p, m, a) -> {
            Object answer = m.invoke(sdk, a);
            if (m.getName().equals("sendReq")) sent.addAll(Arrays.asList(a[0], answer));
            return answer;
        });
        long before = System.currentTimeMillis() / 1000;
        cmd("DeviceShare", "");
        long after = System.currentTimeMillis() / 1000;

        // The real SDK answers false here, yet the request is still fully built and can be
        // inspected.
        assertEquals(false, sent.get(1));
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        String path = ((WXMiniProgramObject) req.message.mediaObject).path;
        assertTrue(path, path.startsWith("pages/blt_lock/index?key=PLMOKJHGFDSA"));
        long time = 0;
        // The last ten path characters encode the send time in seconds. Each character's index in
        // the 16-letter alphabet is one decimal digit, so P then L reads 0 then 1, giving 0*10+1 =
        // 1.
        for (char c : path.substring(path.length() - 10).toCharArray()) time = time * 10 + "PLMOKJHGFDSAQWER".indexOf(c);
        assertTrue(time >= before && time <= after);
        // The thumbnail must begin with the PNG signature bytes.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(req.message.thumbData, 4));
    }

    @Test
    public void bluetoothOffAndLocationAreAskedFor() throws Exception {
        // Radio off and location denied force both prompts.
        Radio.set(false, false);
        cmd("DeviceInit", SETTINGS);
        ShadowActivity activity = shadowOf(MainActivity.context);
        ShadowActivity.IntentForResult ask = activity.getNextStartedActivityForResult();
        // The first prompt is an activity started for result with code 2; cancelling it sends the
        // page back.
        assertEquals(2, ask.requestCode);
        activity.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        App.idle();
        assertEquals(1, App.calls("JokyGoBack").size());

        cmd("DeviceInit", SETTINGS);
        Radio.set(true, false);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        App.idle();
        // Once the radio answer is OK, the location permissions are requested with code 4.
        assertEquals(4, activity.getLastRequestedPermission().requestCode);
        // One denied permission out of the two is enough to refuse: the page gets the message and
        // is sent back again.
        MainActivity.context.onRequestPermissionsResult(4, Radio.LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        App.idle();
        assertEquals("请开启定位权限", App.args(App.calls("JokyMessage").get(0)).getString(0));
        assertEquals(2, App.calls("JokyGoBack").size());

        Radio.set(true, true);
        // A zeroed array means both permissions are PERMISSION_GRANTED, which is 0, so scanning
        // finally starts.
        MainActivity.context.onRequestPermissionsResult(4, Radio.LOCATION, new int[2]);
        App.idle();
        assertFalse(Radio.scans().isEmpty());
    }
}
