/*
 * Exercises the second infrared command entry of the bridge: brand lists per device type, stepping
 * through candidate remote codes until one is confirmed, reading a saved remote's named codes, and
 * pressing air-conditioner keys. Each command goes as JSON to Kookong2Cmd and is followed by
 * App.idle, after which the page calls are read by function name. Matching keeps state across
 * commands: getAllRemoteIds starts a session that next_key, last_key, match_key and success_key
 * then move through. ac_control acts on the remote and device id most recently chosen with
 * getIRDataById2.
 */
package com.google.ohh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.ohh.component.Browser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Kookong2.cmd from the page: the IR remote matching and air-conditioner control. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Page.class)
public class Infrared2Test {
    /**
     * Each test gets a fresh bridge from App.start in the setup.
     */
    private Browser bridge;

    @Before
    public void start() {
        bridge = App.start();
    }

    /**
     * Idling after each command lets every callback it posts reach the page before the test reads
     * it.
     */
    private void cmd(String json) {
        bridge.Kookong2Cmd(json);
        App.idle();
    }

    /**
     * Collects the name field of each entry in a JSON array string, keeping their order.
     */
    private static List<String> names(String list) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray array = new JSONArray(list);
        for (int i = 0; i < array.length(); i++) names.add(array.getJSONObject(i).getString("name"));
        return names;
    }

    /**
     * Parses the latest AppSetAcStatus call, which carries the whole air-conditioner status.
     */
    private JSONObject status() throws Exception {
        return new JSONObject(App.last("AppSetAcStatus"));
    }

    @Test
    public void initAndBrandList() throws Exception {
        cmd("{\"cmd\":\"init\",\"fmid\":\"hall\"}");
        assertEquals("{\"code\":0}", App.last("AppInfraredInit"));
        cmd("{\"cmd\":\"getBrandListFromNet\",\"device_type\":\"TV\"}");
        JSONArray brands = new JSONArray(App.last("AppInfraredGetDeviceBrand"));
        assertEquals(101, brands.getJSONObject(0).getInt("brandId"));
        assertEquals("海信", brands.getJSONObject(0).getString("cname"));
    }

    @Test
    public void deviceTypeMappingAsWritten() throws Exception {
        // AC and the unknown FOO both yield the list headed by brand 201, while STB gets the text
        // error instead of an array.
        String[][] cases = {{"AC", "201"}, {"FOO", "201"}, {"TV", "101"}, {"BOX", "301"}, {"STB", "error"}};
        for (String[] c : cases) {
            cmd("{\"cmd\":\"getBrandListFromNet\",\"device_type\":\"" + c[0] + "\"}");
            String answer = App.last("AppInfraredGetDeviceBrand");
            // The device type is used as the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], answer.equals("error") ? "error" : String.valueOf(new JSONArray(answer).getJSONObject(0).getInt("brandId")));
        }
    }

    @Test
    public void acRemoteIsFoundByStepping() throws Exception {
        cmd("{\"cmd\":\"getAllRemoteIds\",\"device_type\":\"AC\",\"brandId\":201}");
        assertEquals("{\"code\":0}", App.last("AppInfraredGetDeviceBrandRemoteId"));
        assertEquals("制冷25度(1/3)", App.last("AppInfraredGetDeviceBrandCode"));
        // Stepping is clamped, not wrapped: from 1, next goes to 2 and 3 and then stays at 3, and
        // last goes to 2 and 1 and then stays at 1.
        String[][] steps = {{"next_key", "2"}, {"next_key", "3"}, {"next_key", "3"}, {"last_key", "2"}, {"last_key", "1"}, {"last_key", "1"}};
        for (String[] step : steps) {
            cmd("{\"cmd\":\"" + step[0] + "\",\"device_type\":\"AC\"}");
            assertEquals("制冷25度(" + step[1] + "/3)", App.last("AppInfraredGetDeviceBrandCode"));
        }
        cmd("{\"cmd\":\"match_key\",\"device_type\":\"AC\"}");
        String at25 = App.last("AppInfraredSendDeviceBrandCode");
        // The code for the current key is an array of 83 numbers.
        assertEquals(83, new JSONArray(at25).length());
        // Confirming a key moves on to the next key to test, with its counter back at 1 of 3.
        cmd("{\"cmd\":\"success_key\",\"device_type\":\"AC\"}");
        assertEquals("制冷26度(1/3)", App.last("AppInfraredGetDeviceBrandCode"));
        cmd("{\"cmd\":\"match_key\",\"device_type\":\"AC\"}");
        // The next key sends a different code from the first one.
        assertNotEquals(at25, App.last("AppInfraredSendDeviceBrandCode"));
        cmd("{\"cmd\":\"success_key\",\"device_type\":\"AC\"}");
        assertEquals("制冷27度(1/3)", App.last("AppInfraredGetDeviceBrandCode"));
        // After the third confirmation the matched remote id 2011 is shown instead of another key.
        cmd("{\"cmd\":\"success_key\",\"device_type\":\"AC\"}");
        assertEquals("2011", App.last("AppInfraredSaveDeviceBrandCodeShow"));
    }

    @Test
    public void tvRemoteIsMatchedKeyByKey() throws Exception {
        cmd("{\"cmd\":\"getAllRemoteIds\",\"device_type\":\"TV\",\"brandId\":101}");
        assertEquals("电源(1/2)", App.last("AppInfraredGetDeviceBrandCode"));
        cmd("{\"cmd\":\"next_key\",\"device_type\":\"TV\"}");
        assertEquals("电源(2/2)", App.last("AppInfraredGetDeviceBrandCode"));
        cmd("{\"cmd\":\"last_key\",\"device_type\":\"TV\"}");
        cmd("{\"cmd\":\"match_key\",\"device_type\":\"TV\"}");
        // A TV code starts with the values 9000, 4500 and 560.
        assertTrue(App.last("AppInfraredSendDeviceBrandCode").startsWith("[9000,4500,560,"));
        cmd("{\"cmd\":\"success_key\",\"device_type\":\"TV\"}");
        assertEquals("音量+(1/2)", App.last("AppInfraredGetDeviceBrandCode"));
        cmd("{\"cmd\":\"success_key\",\"device_type\":\"TV\"}");
        assertEquals("1011", App.last("AppInfraredSaveDeviceBrandCodeShow"));

        // the second power code works for two remotes: their group starts at its first key
        cmd("{\"cmd\":\"getAllRemoteIds\",\"device_type\":\"TV\",\"brandId\":101}");
        // Confirming the second power candidate leads to a different next key than confirming the
        // first candidate did.
        cmd("{\"cmd\":\"next_key\",\"device_type\":\"TV\"}");
        cmd("{\"cmd\":\"success_key\",\"device_type\":\"TV\"}");
        assertEquals("静音(1/2)", App.last("AppInfraredGetDeviceBrandCode"));
    }

    @Test
    public void irDataForSaving() throws Exception {
        cmd("{\"cmd\":\"getIRDataById\",\"device_type\":\"AC\",\"RemoteId\":\"2011\"}");
        List<String> ac = names(App.last("AppInfraredSaveDeviceBrandCode"));
        // Remote 2011 has 32 names: off and on, then 冷16 to 冷30 at positions 2 to 16, then 热16 to
        // 热30 at positions 17 to 31, so 2 + 15 + 15.
        assertEquals(32, ac.size());
        assertEquals(List.of("关闭", "打开", "冷16"), ac.subList(0, 3));
        assertEquals(List.of("冷30", "热16"), ac.subList(16, 18));
        assertEquals("热30", ac.get(31));
        cmd("{\"cmd\":\"getIRDataById\",\"device_type\":\"AC\",\"RemoteId\":\"2012\"}");
        List<String> coolOnly = names(App.last("AppInfraredSaveDeviceBrandCode"));
        // Remote 2012 has no 热 entries and starts at 17, so 2 + 14 = 16 names.
        assertEquals(List.of("关闭", "打开", "冷17"), coolOnly.subList(0, 3));
        assertEquals("冷30", coolOnly.get(coolOnly.size() - 1));
        assertEquals(16, coolOnly.size());

        cmd("{\"cmd\":\"getIRDataById\",\"device_type\":\"TV\",\"RemoteId\":\"1011\"}");
        JSONArray tv = new JSONArray(App.last("AppInfraredSaveDeviceBrandCode"));
        assertEquals(List.of("打开", "关闭", "电源", "静音", "音量＋", "音量－", "频道＋", "频道－"), names(tv.toString()));
        // The power entry at index 2 carries the same code as the first entry.
        assertEquals(tv.getJSONObject(2).getJSONArray("code").toString(), tv.getJSONObject(0).getJSONArray("code").toString());

        // Asking for a remote under the other device type answers error.
        cmd("{\"cmd\":\"getIRDataById\",\"device_type\":\"AC\",\"RemoteId\":\"1011\"}");
        assertEquals("error", App.last("AppInfraredSaveDeviceBrandCode"));
        cmd("{\"cmd\":\"getIRDataById\",\"device_type\":\"TV\",\"RemoteId\":\"2011\"}");
        assertEquals("error", App.last("AppInfraredSaveDeviceBrandCode"));
    }

    /**
     * Selects a remote for the key presses; the test shows that each dev_id keeps its own status.
     */
    private void remote(int id, int devId) {
        cmd("{\"cmd\":\"getIRDataById2\",\"id\":" + id + ",\"type\":\"AC\",\"dev_id\":" + devId + ",\"fmid\":\"hall\"}");
    }

    private void key(String key) {
        cmd("{\"cmd\":\"ac_control\",\"key\":\"" + key + "\"}");
    }

    @Test
    public void acControlAndItsStatus() throws Exception {
        remote(2011, 7);
        // A device id seen for the first time starts off, at 26, in mode 5, with speed 1 and wind
        // direction on.
        assertEquals("{\"winddirection\":true,\"windSpeed\":1,\"mode\":5,\"status\":false,\"temp\":\"26\"}", App.last("AppSetAcStatus"));
        key("dy");
        // The power key turns the device on and sends one code of 83 numbers.
        assertTrue(status().getBoolean("status"));
        assertEquals(83, new JSONArray(App.last("AppInfraredSendCode")).length());
        // each key: its status field after the press
        String[][] presses = {{"add", "temp", "27"}, {"add", "temp", "28"}, {"sub", "temp", "27"},
                {"ms", "mode", "1"}, {"ms", "mode", "4"}, {"ms", "mode", "3"}, {"ms", "mode", "2"}, {"ms", "mode", "5"},
                {"zr", "mode", "1"}, {"zl", "mode", "5"},
                {"fl", "windSpeed", "2"}, {"fl", "windSpeed", "3"}, {"fl", "windSpeed", "4"}, {"fl", "windSpeed", "1"},
                {"fx", "winddirection", "false"}, {"sf", "winddirection", "true"}};
        // Mode presses cycle 5, 1, 4, 3, 2 and back to 5; zr and zl jump to 1 and 5; fan speed
        // cycles 1 to 4 and back to 1; every press sends exactly one code.
        for (String[] press : presses) {
            int sent = App.calls("AppInfraredSendCode").size();
            key(press[0]);
            assertEquals(press[0], press[2], status().get(press[1]).toString());
            assertEquals(press[0], sent + 1, App.calls("AppInfraredSendCode").size());
        }
        // dry mode runs its own fan, fan mode has no temperature
        key("ms"); key("ms"); key("ms");
        // From mode 5 the three mode presses pass through 1 and 4 and end at 3.
        assertEquals(3, status().getInt("mode"));
        key("add");
        assertEquals("在该模式下温度不能调节", App.last("AppMessage"));
        // The next mode press reaches 2, where the speed is set to 1 and fl is then refused.
        key("ms");
        assertEquals(1, status().getInt("windSpeed"));
        key("fl");
        assertEquals("该模式下风速不能调节", App.last("AppMessage"));

        // what this remote lacks
        remote(2012, 8);
        // The device is turned on first, because keys are refused while it is off.
        key("dy");
        key("zr");
        assertEquals("该空调不具备制热模式", App.last("AppMessage"));
        key("sf");
        assertEquals("没有风向调节功能", App.last("AppMessage"));
        key("fx");
        assertEquals("没有风向调节功能", App.last("AppMessage"));
        // The refused fx leaves wind direction as it was.
        assertTrue(status().getBoolean("winddirection"));
        remote(2013, 9);
        // Remote 2013 starts with wind direction off.
        assertEquals(false, status().getBoolean("winddirection"));
        key("dy");
        key("sf");
        assertEquals("没有扫风功能", App.last("AppMessage"));

        // each device id has its own state
        remote(2011, 7);
        // Device 7 comes back exactly as it was left (on, mode 2, 27, speed 1), even after devices
        // 8 and 9 were used.
        assertEquals("{\"winddirection\":true,\"windSpeed\":1,\"mode\":2,\"status\":true,\"temp\":\"27\"}", App.last("AppSetAcStatus"));
        remote(2011, 10);
        // Another device id under the same remote starts off again.
        assertEquals(false, status().getBoolean("status"));
    }

    @Test
    public void keysAreRefusedWhileOff() throws Exception {
        remote(2011, 7);
        // Every key except power is refused while the device is off.
        for (String key : new String[]{"ms", "add", "sub", "sf", "fl", "fx", "zl", "zr"}) {
            // Clearing the recorded URLs before each key makes the counts below cover that key
            // alone.
            App.Page.urls.clear();
            key(key);
            assertEquals(key, "关机状态不能使用", App.last("AppMessage"));
            assertEquals(key, 0, App.calls("AppInfraredSendCode").size() + App.calls("AppSetAcStatus").size());
        }
    }
}
