/*
 * Turns JSON commands from a browser layer into infrared remote matching and air-conditioner
 * control through the Kookong SDK, and sends the results back with Browser.Set and
 * Browser.Message. Cmd dispatches on "type" and walks a device through a fixed sequence: choose a
 * device kind and brand, step through candidate codes, confirm one, then save a named code table.
 * Air conditioners (type 5) use irDatas with the shared KKACManagerV2. Other kinds use a
 * KKSingleMatchManager whose callbacks fill testKeyList and matchedRemoteId. All of this state is
 * static and shared between steps, so each command relies on the ones before it. Codes go out as
 * strings of alternating "H" and "L" durations, and a timer delays AC sends until control input
 * pauses.
 */
package com.google.ohh.component;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.ohh.MainActivity;
import com.hzy.tvmao.KKACManagerV2;
import com.hzy.tvmao.KKSingleMatchManager;
import com.hzy.tvmao.KookongSDK;
import com.hzy.tvmao.interf.IRequestResult;
import com.hzy.tvmao.interf.ISingleMatchResult;
import com.hzy.tvmao.ir.ac.ACStateV2;
import com.hzy.tvmao.utils.DataStoreUtil;
import com.kookong.app.data.BrandList;
import com.kookong.app.data.IrData;
import com.kookong.app.data.IrDataList;
import com.kookong.app.data.RcTestRemoteKeyV3;
import com.kookong.app.data.RemoteList;
import com.kookong.app.data.SpList;
import com.kookong.app.data.StbList;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Holds only static state and static methods, so there is one matching session and one AC state
 * per process, shared by every command and SDK callback.
 */
public class Kookong {

    /**
     * Filled by GetDeviceBrand's success callback; GetDeviceBrandCode looks up the brand the user
     * chose by its position in this list, so that command must come after a successful brand
     * fetch.
     */
    static List<BrandList.Brand> brandList;
    /**
     * The chosen brand; its brandId is the key for the remote-id lookup.
     */
    static BrandList.Brand mDeviceBrand;
    /**
     * Set by GetDeviceBrand from a device name (for example "AC" gives 5 and "TV" gives 2), or
     * directly to 1 in the STB branch. The value 5 selects the air-conditioner path in most
     * commands. DeviceInit does not set it.
     */
    static int mDeviceType;
    /**
     * Written by onMatchedIR for matched devices, or from the current AC candidate just before
     * saving; SaveDeviceBrandCode fetches the full code set with it.
     */
    static String matchedRemoteId;
    /**
     * The current group of test keys from the single-match manager; mKeyIndex points into it on
     * the non-AC path.
     */
    static List<RcTestRemoteKeyV3> testKeyList;
    /**
     * Cursor over testKeyList on the non-AC path and over irDatas on the AC path. The
     * next/previous handlers stop at either end, so it stays a valid index for the list in use.
     */
    static int mKeyIndex;
    /**
     * Recreated each time a match starts, so DeviceBrandCodeSuccess always reports to the most
     * recent matching session.
     */
    static KKSingleMatchManager singleMatch;
    /**
     * IPTV boxes for the chosen operator; GetDeviceOperatorIptvBrand picks one by its list
     * position.
     */
    static List<StbList.Stb> mStbs;
    /**
     * The IrData most recently loaded into mKKACManager by IrDataInitAC.
     */
    public static IrData mIrData;
    /**
     * Area id resolved from the device location, used in the operator-based remote lookup.
     */
    private static int mAreaId;
    /**
     * Set on the first Init call so the SDK is set up only once.
     */
    static boolean init_flag = false;
    /**
     * AC candidates during matching, or the device's data after DeviceInit; indexed by mKeyIndex.
     */
    public static List<IrData> irDatas;
    /**
     * The single AC state machine. Every AC code comes from its current state, so mode,
     * temperature and power changes made anywhere affect the next GetCodeAC call.
     */
    public static KKACManagerV2 mKKACManager = new KKACManagerV2();
    /**
     * Buffer that JsonInit, AddJson and GetJsonString build the saved code table in.
     */
    public static String json_string = "";


    /**
     * Chooses which half of an "a&b" pulse entry the next GetCode call uses. GetCode flips it at
     * the end of each call.
     */
    static boolean send_reversal = true;

    /**
     * Counts 100 ms timer ticks since the last AcControl command; the timer compares it with 9.
     */
    static int SendCount = 0;
    /**
     * Set by AcControl to ask for one pending AC send; the timer clears it after sending.
     */
    static Boolean SendFlag = false;
    /**
     * One shared timer; SendACcodeInit schedules the repeating send check on it.
     */
    static Timer timer = new Timer();

    /**
     * Callbacks shared by every KKSingleMatchManager this code creates, so all matching results
     * reach the browser through these four methods.
     */
    static ISingleMatchResult iSingleMatchResult = new ISingleMatchResult() {
        @Override
        public void onMatchedIR(String rid) {
            // Reports success and keeps the rid, which SaveDeviceBrandCode later uses to fetch the
            // full key set.
            Log.d("OhhTest", "匹配结束\\n匹配到红外码");
            Browser.Set("JokySaveDeviceBrandCodeShow ", "ok");
            matchedRemoteId = rid;
        }

        @Override
        public void onNextGroupKey(List<RcTestRemoteKeyV3> remoteTestKeys) {
            //服务器返回一组测试按键，依次显示让用户发射红外，以能正常工作的为准
            Log.d("OhhTest", "显示一个测试按键");
            // A new group replaces the old list and restarts at the first key, so any earlier
            // cursor position is dropped.
            testKeyList = remoteTestKeys;
            mKeyIndex = 0;//现在查到第几个键
            // The label is the key's display name plus its position; for a five-key group the
            // first label ends in "(1/5)".
            Browser.Set("JokyGetDeviceBrandCode", testKeyList.get(mKeyIndex).displayName + "(" + (mKeyIndex + 1) + "/" + testKeyList.size() + ")");

        }

        @Override
        public void onNotMatchIR() {
            Log.d("OhhTest", "匹配结束\n没有匹配的红外码");
            // No candidate remote worked, so the browser is told with "error".
            Browser.Set("JokySaveDeviceBrandCodeShow", "error");
        }

        @Override
        public void onError() {
            Log.d("OhhTest", "匹配过程中出错（网络及其他问题），重新走匹配流程");
            // A network or other failure during matching is reported with the same key the browser
            // uses for the test-key label, so the value is "error".
            Browser.Set("JokyGetDeviceBrandCode", "error");
        }
    };

    /**
     * Called from DeviceInit once the AC manager is loaded. It starts the delayed-send loop that
     * AcControl triggers.
     */
    static void SendACcodeInit() {

        // Polls every 100 ms. AcControl sets SendFlag and resets SendCount, so the current AC code
        // goes out once, about 900 ms after the last control action. Further actions in that
        // window restart the count, so only the final state is sent. Each tick runs on the main
        // thread, where the commands change the count, the flag and the AC state.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                MainActivity.MainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The count goes up on every tick, even with no send pending, so it
                        // measures time since AcControl last reset it.
                        SendCount++;

                        if (SendCount >= 9 && SendFlag) {
                            Browser.Set("JokySendDeviceCode", GetCodeAC());
                            // Clearing the flag means one control burst gives exactly one send,
                            // until AcControl sets the flag again.
                            SendCount = 0;
                            SendFlag = false;
                        }

                    }
                });
            }
        }, 0, 100);
    }


    /**
     * Loads one candidate's rid, extensions and keys into the AC manager, then restores any state
     * saved for this device. The state is applied after initIRData so it belongs to the data just
     * loaded. The lookup key includes Config.dev_mac, so DeviceInit must set that first. When
     * nothing is stored, the default "" is passed on as it is.
     */
    public static void IrDataInitAC(IrData indexData) {
        mIrData = indexData;
        mKKACManager.initIRData(mIrData.rid, mIrData.exts, mIrData.keys);
        //如果之前存过了空调状态，那么直接取出来设置
        String acstatestr = DataStoreUtil.i().getString("AC_STATE_" + Config.dev_mac, "");
        // The stored string is the one AcSaveStatus wrote with getACStateV2InString under the same
        // key.
        mKKACManager.setACStateV2FromString(acstatestr);
    }


    /**
     * Turns the AC manager's current IR pattern into the H/L text format. Even positions are marks
     * ("H") and odd positions are spaces ("L"), and each duration is integer-divided by 10. For
     * example, [9000, 4500, 565] gives "H900L450H56". The result depends on whatever mode,
     * temperature and power state the manager holds at the time of the call.
     */
    public static String GetCodeAC() {
        int[] nums = mKKACManager.getACIRPatternIntArray();

        Log.d("OhhTest", "len:" + nums.length);

        String send = "";
        for (int i = 0; i < nums.length; i++) {
            if (i % 2 == 0) {
                send += "H";
            } else {
                send += "L";
            }

            nums[i] = nums[i] / 10;

            send += String.valueOf(nums[i]);
        }

        return send;
    }

    /**
     * Must be called before a series of AddJson calls; it drops any earlier table.
     */
    public static void JsonInit() {
        json_string = "[";
    }

    /**
     * Appends one {"name","code"} object to the table. The length check separates entries with
     * commas: after JsonInit the buffer is "[" (length 1), so the first entry gets no comma and
     * every later one does. For example, AddJson("a","H1") then AddJson("b","L2") gives
     * [{"name":"a","code":"H1"},{"name":"b","code":"L2"}.
     */
    public static void AddJson(String name, String code) {
        if (json_string.length() > 3) {
            json_string += ",";
        }

        json_string += "{\"name\":\"" + name + "\",\"code\":\"" + code + "\"}";

    }

    /**
     * Adds the closing bracket only to the returned copy, so the buffer stays open and repeated
     * calls return the same text.
     */
    public static String GetJsonString() {
        return json_string + "]";
    }

    /**
     * Converts a comma-separated pulse string into H/L text. Entries alternate starting with "H",
     * and each entry loses its last character, which for whole numbers is the same as dividing by
     * 10. An "a&b" entry gives "a" or "b" depending on send_reversal. For example, "9000,4500&560"
     * gives "H900L450" on one call and "H900L56" on the next.
     */
    public static String GetCode(String pulse_str) {
        String[] pulse = pulse_str.split(",");

        boolean h_flag = true;
        String send = "";
        for (int i = 0; i < pulse.length; i++) {

            // The choice of half is made once per call, so every "&" entry in one string uses the
            // same side.
            if (pulse[i].contains("&")) {
                String[] calculate = pulse[i].split("&");
                if (send_reversal) {
                    pulse[i] = calculate[0];
                } else {
                    pulse[i] = calculate[1];
                }
            }

            if (h_flag) {
                // Dropping the last character turns "9000" into "900", the same scale GetCodeAC
                // reaches by dividing.
                send += "H" + pulse[i].substring(0, pulse[i].length() - 1);
            } else {
                send += "L" + pulse[i].substring(0, pulse[i].length() - 1);
            }

            h_flag = !h_flag;
        }

        // Flipped once per call, not per entry. The next call on the same pulse string therefore
        // picks the other halves; the power-key export relies on this.
        send_reversal = !send_reversal;

        return send;
    }

    /**
     * Sets up the SDK with the app key and host from Config and turns on SDK debug mode. init_flag
     * is set whatever the SDK returns, so every later call returns true without calling the SDK
     * again.
     */
    static public boolean Init() {

        if (init_flag) {
            return true;
        }
        boolean result = KookongSDK.init(MainActivity.context, Config.kukong_APP_KEY, Config.host_name);
        KookongSDK.setDebugMode(true);
        init_flag = true;

        return result;
    }


    /**
     * Entry point for browser commands. A missing "type" reads as "" and matches no branch. The
     * usual order is DeviceInit, GetDeviceBrand, GetDeviceBrandCode, SendDeviceBrandCode
     * (repeated), DeviceBrandCodeSuccess, then SaveDeviceBrandCode. For STB devices,
     * GetDeviceOperatorBrand and GetDeviceOperatorIptvBrand come in between. AcSaveStatus and
     * AcControl act on the AC state after loading.
     */
    static public void Cmd(JSONObject json) {
        String type = json.optString("type");
        Log.d("OhhTest", "Cmd：" + type);

        // The MAC is stored before anything else because IrDataInitAC and AcSaveStatus build their
        // storage key from it.
        if (type.equals("DeviceInit")) {
            Config.dev_mac = json.optString("dev_mac");
            Kookong.Init();
            // Only device_type 5 loads saved IR data directly. Any other value, or a missing one
            // (read as -1), stops after setting the MAC and initialising the SDK.
            int direct_ir_type = json.optInt("device_type", -1);
            String DirectIrDataRid = json.optString("device_id", "0");

            if (direct_ir_type != -1 && direct_ir_type == 5) {
                // On success the first returned item is loaded into the AC manager, the current
                // status is pushed to the browser, and the delayed-send timer starts. This makes
                // AcControl usable without going through matching again.
                KookongSDK.getIRDataById(DirectIrDataRid, 5, new IRequestResult<IrDataList>() {
                    @Override
                    public void onSuccess(String s, IrDataList irDataList) {
                        //c.获取返回的红外数据，后续直接取第一个即可
                        irDatas = irDataList.getIrDataList();
                        //d.针对红外数据来初始化空调管理器来对空调进行依次控制
                        IrDataInitAC(irDatas.get(0));

                        GetAcStatus();
                        SendACcodeInit();
                    }

                    @Override
                    public void onFail(Integer integer, String s) {
                        // SDK error code -2 is shown with a fixed message saying the device count
                        // has exceeded the authorised quota; any other code keeps the SDK's own
                        // message.
                        if (integer == -2)
                            s = "设备总数超过了授权的额度";
                        Browser.Message(s, "warn", "1500");
                    }
                });
            }

        }

        // STB brands depend on location, so that path checks both location permissions. It
        // resolves operators through GetLocation, or asks for the permissions with request code 3.
        // Every other device name goes to GetDeviceBrand.
        if (type.equals("GetDeviceBrand")) {

            String devicetype = json.optString("device");
            Log.d("OhhTest", devicetype);

            if (devicetype.equals("STB")) {
                // Set here because the STB path never reaches GetDeviceBrand, and later match
                // calls read this value.
                mDeviceType = 1;
                if (ContextCompat.checkSelfPermission(MainActivity.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(MainActivity.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    //定位
                    GetLocation();

                } else {
                    ActivityCompat.requestPermissions(MainActivity.context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 3);
                }
            } else {
                GetDeviceBrand(devicetype);
            }
        }

        if (type.equals("GetDeviceBrandCode")) {

            int index = json.optInt("index");

            // The index comes from the browser and points into the list that GetDeviceBrand
            // returned.
            mDeviceBrand = brandList.get(index);

            //2、根据品牌ID去服务器上查找可能的红外码列表
            KookongSDK.getAllRemoteIds(mDeviceType, mDeviceBrand.brandId, 0, 0, new IRequestResult<RemoteList>() {

                @Override
                public void onSuccess(String msg, RemoteList result) {
                    List<Integer> rids = result.rids;
                    if (rids != null && rids.size() > 0) {
                        // The SDK takes several rids as one comma-separated string, for example
                        // "101,205,7".
                        String remoteIds = listToStr(rids);// 拼接rid列表成逗号分隔的形式
                        if (mDeviceType == 5) {
                            // AC brands skip key-by-key matching. All candidates are fetched at
                            // once, the first is loaded, and the label shows which power action
                            // the next send performs ("关闭" or "打开") and the position, for example
                            // "打开(1/4)".
                            KookongSDK.testIRDataById(remoteIds, 5, new IRequestResult<IrDataList>() {
                                @Override
                                public void onSuccess(String s, IrDataList irDataList) {
                                    irDatas = irDataList.getIrDataList();
                                    mKeyIndex = 0;
                                    IrDataInitAC(irDatas.get(mKeyIndex));
                                    Browser.Set("JokyGetDeviceBrandCode", (mKKACManager.getPowerState() == 1 ? "关闭" : "打开") + "(" + (mKeyIndex + 1) + "/" + irDatas.size() + ")");
                                }

                                @Override
                                public void onFail(Integer integer, String s) {
                                    if (integer == -2)
                                        s = "设备总数超过了授权的额度";
                                    Browser.Message(s, "warn", "1500");
                                }
                            });
                        } else {
                            //3、按照红外码列表进行逐键匹配
                            singleMatch = new KKSingleMatchManager();
                            // Other device kinds start key-by-key matching; results come back
                            // through iSingleMatchResult.
                            singleMatch.getMatchKey(mDeviceType, remoteIds, true, iSingleMatchResult);
                        }

                    } else {
                        Log.d("OhhTest", "该品牌下没有remoteId，无法进行匹配");
                        // A brand with no remote ids cannot be matched, so the browser gets
                        // "error".
                        Browser.Set("JokyGetDeviceBrandCode", "error");
                    }
                }

                @Override
                public void onFail(Integer errorCode, String msg) {
                    Log.d("OhhTest", "httpGetRemoteIds faild code=" + errorCode + ",msg=" + msg);
                    Browser.Set("JokyGetDeviceBrandCode", "error");
                }
            });

        }

        // "index" is 2 for next, 1 for previous and 0 for send. The AC path steps through irDatas
        // and reloads the manager with each candidate. Other kinds step through testKeyList. At
        // either end the step is refused: with 3 candidates and the cursor on the last, "next"
        // only logs and returns.
        if (type.equals("SendDeviceBrandCode")) {
            int index = json.optInt("index");

            if (mDeviceType == 5) {
                if (index == 2)//下一个
                {
                    if (mKeyIndex == irDatas.size() - 1) {
                        Log.d("OhhTest", "这一组按键都不工作");
                        return;
                    }
                    Log.d("OhhTest", "测试这一组的下一个键");
                    mKeyIndex++;
                    // Reloading restores the saved state for this MAC on top of the new candidate,
                    // so the label's power action reflects that state.
                    IrDataInitAC(irDatas.get(mKeyIndex));
                    Browser.Set("JokyGetDeviceBrandCode", (mKKACManager.getPowerState() == 1 ? "关闭" : "打开") + "(" + (mKeyIndex + 1) + "/" + irDatas.size() + ")");
                }
                if (index == 1)//上一个
                {
                    if (mKeyIndex == 0) {
                        Log.d("OhhTest", "这一组按键都不工作");
                        return;
                    }
                    Log.d("OhhTest", "测试这一组的下一个键");
                    mKeyIndex--;
                    IrDataInitAC(irDatas.get(mKeyIndex));
                    Browser.Set("JokyGetDeviceBrandCode", (mKKACManager.getPowerState() == 1 ? "关闭" : "打开") + "(" + (mKeyIndex + 1) + "/" + irDatas.size() + ")");
                }
                if (index == 0)//发送码
                {
                    Log.d("OhhTest", "type:" + irDatas.get(mKeyIndex).type);
                    // Type 2 candidates are sent as AC patterns, and the power state is toggled
                    // first. Repeated sends therefore alternate between the two power actions, and
                    // the label refreshed afterwards shows the next one. Other candidates send
                    // their first key's pulse through GetCode.
                    if (irDatas.get(mKeyIndex).type == 2) {
                        mKKACManager.changePowerState();
                        Browser.Set("JokySendDeviceBrandCode", GetCodeAC());
                    } else {
                        Browser.Set("JokySendDeviceBrandCode", GetCode(irDatas.get(mKeyIndex).keys.get(0).pulse));
                    }
                    Browser.Set("JokyGetDeviceBrandCode", (mKKACManager.getPowerState() == 1 ? "关闭" : "打开") + "(" + (mKeyIndex + 1) + "/" + irDatas.size() + ")");
                }

            } else {
                if (index == 2)//下一个
                {
                    if (mKeyIndex == testKeyList.size() - 1) {
                        Log.d("OhhTest", "这一组按键都不工作");
                        return;
                    }
                    Log.d("OhhTest", "测试这一组的下一个键");
                    mKeyIndex++;
                    Browser.Set("JokyGetDeviceBrandCode", testKeyList.get(mKeyIndex).displayName + "(" + (mKeyIndex + 1) + "/" + testKeyList.size() + ")");
                }
                if (index == 1)//上一个
                {
                    if (mKeyIndex == 0) {
                        Log.d("OhhTest", "这一组按键都不工作");
                        return;
                    }
                    Log.d("OhhTest", "测试这一组的下一个键");
                    mKeyIndex--;
                    Browser.Set("JokyGetDeviceBrandCode", testKeyList.get(mKeyIndex).displayName + "(" + (mKeyIndex + 1) + "/" + testKeyList.size() + ")");
                }
                if (index == 0)//发送码
                {
                    // Builds H/L text the same way as GetCode, but without "&" handling and
                    // without touching send_reversal, so test keys always send the same text.
                    String[] pulse = testKeyList.get(mKeyIndex).pulseData.split(",");

                    boolean h_flag = true;
                    String send = "";
                    for (int i = 0; i < pulse.length; i++) {
                        if (h_flag) {
                            send += "H" + pulse[i].substring(0, pulse[i].length() - 1);
                        } else {
                            send += "L" + pulse[i].substring(0, pulse[i].length() - 1);
                        }

                        h_flag = !h_flag;
                    }
                    Browser.Set("JokySendDeviceBrandCode", send);
                }
            }

        }

        // For AC the confirmation is reported straight away. For other kinds the current test key
        // is reported as working, and the match manager answers through onMatchedIR,
        // onNextGroupKey or onNotMatchIR.
        if (type.equals("DeviceBrandCodeSuccess")) {
            if (mDeviceType == 5) {
                Browser.Set("JokySaveDeviceBrandCodeShow ", "ok");
            } else {
                RcTestRemoteKeyV3 successKey = testKeyList.get(mKeyIndex);
                singleMatch.keyIsWorking(successKey, iSingleMatchResult);
            }
        }

        if (type.equals("SaveDeviceBrandCode")) {
            // A type 2 AC candidate is exported as a generated table: off and on codes, then one
            // code per temperature for each mode the browser asked for. Anything else falls
            // through to the key-based export below.
            if (mDeviceType == 5 && irDatas.get(mKeyIndex).type == 2) {
                // optBoolean returns false when a flag is absent, so missing flags leave that mode
                // out.
                boolean RefrigerationActive = json.optBoolean("RefrigerationActive");
                boolean HeatingActive = json.optBoolean("HeatingActive");
                boolean AutoActive = json.optBoolean("AutoActive");


                String remoteId = String.valueOf(irDatas.get(mKeyIndex).rid);
                KookongSDK.getIRDataById(remoteId, 5, new IRequestResult<IrDataList>() {
                    @Override
                    public void onSuccess(String s, IrDataList irDataList) {
                        List<IrData> datas = irDataList.getIrDataList();
                        if (datas != null && datas.size() > 0) {
                            IrData data = datas.get(0);
                            //b.类型不为1的红外数据按空调初始化
                            if (data.type != 1) {
                                IrDataInitAC(data);
                            } else {
                                Browser.Set("JokySaveDeviceBrandCodeResult", "error", "");
                                return;
                            }
                            // If the power state is 1 it is toggled once, then it is toggled again
                            // in every case. The "关闭" code is captured right after, before the
                            // mode change, so it does not include mode 2.
                            if (mKKACManager.getPowerState() == 1) {
                                mKKACManager.changePowerState();
                            }
                            mKKACManager.changePowerState();

                            String ks = GetCodeAC();

                            JsonInit();
                            mKKACManager.changeACTargetModel(2);
                            AddJson("关闭", ks);
                            // The "打开" entry is taken after one more toggle, in mode 2 at 26
                            // degrees.
                            mKKACManager.changePowerState();
                            mKKACManager.setTargetTemp(26);
                            AddJson("打开", GetCodeAC());

                            // Indexed by temperature: only positions 16 to 30 hold numerals, and
                            // the clamping below keeps every loop index in that range.
                            String[] num = {"", "", "", "", "", "", "", "", "", "", "",
                                    "", "", "", "", "", "十六", "十七", "十八", "十九",
                                    "二十", "二一", "二二", "二三", "二四", "二五", "二六", "二七", "二八", "二九", "三十"};

                            int mintemp = mKKACManager.getMinTemp();
                            int maxtemp = mKKACManager.getMaxTemp();

                            if(mintemp<16)
                                mintemp=16;

                            // A maximum of -1 is treated like one above 30. For example, min 17
                            // and max 32 loop over 17 to 30, giving 14 entries per mode.
                            if(maxtemp>30||maxtemp==-1)
                                maxtemp=30;

                            // Mode 0 entries are named with "冷" plus the numeral, for example
                            // "冷二六" at 26. If the AC lacks that mode, a warning is shown and no
                            // entries are added.
                            if (RefrigerationActive) {
                                if (mKKACManager.isContainsTargetModel(0) == false) {
                                    Browser.Message("该空调不具备制冷模式", "warn", "1500");
                                } else {
                                    mKKACManager.changeACTargetModel(0);


                                    for (int i = mintemp; i <= maxtemp; i++) {
                                        mKKACManager.setTargetTemp(i);
                                        AddJson("冷" + num[i], GetCodeAC());
                                    }
                                }
                            }
                            // Mode 1 works the same way with the "热" prefix; a missing mode only
                            // shows a warning.
                            if (HeatingActive) {
                                if (mKKACManager.isContainsTargetModel(1) == false) {
                                    Browser.Message("该空调不具备制热模式", "warn", "1000");
                                } else {
                                    mKKACManager.changeACTargetModel(1);

                                    for (int i = mintemp; i <= maxtemp; i++) {
                                        mKKACManager.setTargetTemp(i);
                                        AddJson("热" + num[i], GetCodeAC());
                                    }

                                }
                            }
                            // Mode 2 is not checked for support, and its entries carry the bare
                            // numeral as their name.
                            if (AutoActive) {
                                mKKACManager.changeACTargetModel(2);
                                for (int i = mintemp; i <= maxtemp; i++) {
                                    mKKACManager.setTargetTemp(i);
                                    AddJson(num[i], GetCodeAC());
                                }
                            }


                            Log.d("OhhTest", GetJsonString());
                            // The tag is the rid plus "_5", giving the device kind of the saved
                            // table.
                            Browser.Set("JokySaveDeviceBrandCodeResult", GetJsonString(), remoteId + "_5");

                        } else {
                            Browser.Set("JokySaveDeviceBrandCodeResult", "error", "");
                            return;
                        }
                    }

                    @Override
                    public void onFail(Integer errorCode, String msg) {
                        Log.d("OhhTest", "onFail");
                        if (errorCode == -2)
                            msg = "设备总数超过了授权的额度";
                        Browser.Message(msg, "warn", "1500");
                    }
                });
                // Returning here stops the key-based export below from also running for the same
                // command.
                return;
            }


            // An AC candidate that is not type 2 takes its rid from the cursor. For other kinds
            // matchedRemoteId must already be set by onMatchedIR.
            if (mDeviceType == 5)
                matchedRemoteId = String.valueOf(irDatas.get(mKeyIndex).rid);

            Log.d("OhhTest", matchedRemoteId);
            Log.d("OhhTest", String.valueOf(mDeviceType));
            KookongSDK.getIRDataById(matchedRemoteId, mDeviceType, new IRequestResult<IrDataList>() {

                @Override
                public void onSuccess(String code, IrDataList irDataList) {
                    Log.d("OhhTest", "onSuccess");
                    List<IrData> datas = irDataList.getIrDataList();
                    if (datas != null && datas.size() > 0) {
                        IrData data = datas.get(0);

                        // Type 2 data is handled only by the generated AC table above, so it is
                        // refused here.
                        if (data.type == 2) {
                            Browser.Set("JokySaveDeviceBrandCodeResult", "error", "");
                            return;
                        }

                        JsonInit();

                        for (int i = 0; i < data.keys.size(); i++) {
                            // Each key starts from the first part of its "a&b" entries, whatever
                            // keys or commands came before.
                            send_reversal = true;
                            // ASCII symbols are replaced with their full-width forms and the
                            // space-like characters listed are removed. For example, "温度 +"
                            // becomes "温度＋", which the comparisons below expect.
                            String n = data.keys.get(i).fname.replace("+", "＋").replace("-", "－").replace("/", "／").replace("#", "＃").replace("*", "＊").replace("=", "＝").replace("\\", "＼").replace(" ", "").replace(" ", "").replace(" ", "");
                            if (n.equals("电源")) {
                                // These two calls share one pulse string. Because GetCode
                                // alternates send_reversal, entries with "&" give "打开" the first
                                // variant and "关闭" the second. Swapping or removing a call changes
                                // which variant each name gets.
                                AddJson("打开", GetCode(data.keys.get(i).pulse));
                                AddJson("关闭", GetCode(data.keys.get(i).pulse));
                            } else if (n.equals("温度＋")) {
                                AddJson("加", GetCode(data.keys.get(i).pulse));
                            } else if (n.equals("温度－")) {
                                AddJson("减", GetCode(data.keys.get(i).pulse));
                            } else {
                                AddJson(n, GetCode(data.keys.get(i).pulse));
                            }
                        }

                        // Only device types 1, 2 and 3 get a "rid_type" tag, for example "1234_2".
                        // Other kinds are sent with an empty tag.
                        if ((mDeviceType == 3) || (mDeviceType == 2) || (mDeviceType == 1)) {
                            Browser.Set("JokySaveDeviceBrandCodeResult", GetJsonString(), matchedRemoteId + "_" + mDeviceType);
                        } else {
                            Browser.Set("JokySaveDeviceBrandCodeResult", GetJsonString(), "");
                        }


                    } else {
                        Browser.Set("JokySaveDeviceBrandCodeResult", "error", "");
                        return;
                    }
                }

                @Override
                public void onFail(Integer errorCode, String msg) {
                    Log.d("OhhTest", "onFail");
                    if (errorCode == -2)
                        msg = "设备总数超过了授权的额度";
                    Browser.Message(msg, "warn", "1500");
                }
            });
        }

        // Follows the operator list from GetLocation. Index 0 looks up remotes by operator spId
        // and area and starts key matching. Index 1 lists the operator's IPTV boxes for the user
        // to choose from. Any other index only shows a warning.
        if (type.equals("GetDeviceOperatorBrand")) {

            int index = json.optInt("index");
            int pid = json.optInt("spId");


            if (index == 0)
            {

                KookongSDK.getAllRemoteIds(1, 0, pid, mAreaId, new IRequestResult<RemoteList>() {

                    @Override
                    public void onSuccess(String msg, RemoteList result) {
                        List<Integer> rids = result.rids;
                        if (rids != null && rids.size() > 0) {
                            String remoteIds = listToStr(rids);
                            singleMatch = new KKSingleMatchManager();
                            // mDeviceType is 1 here when the STB branch of GetDeviceBrand ran
                            // before.
                            singleMatch.getMatchKey(mDeviceType, remoteIds, true, iSingleMatchResult);
                        } else {
                            Browser.Message("无法获取机顶盒运营商数据", "warn", "1500");
                        }
                    }

                    @Override
                    public void onFail(Integer errorCode, String msg) {
                        Browser.Message("无法获取机顶盒运营商数据" + errorCode, "warn", "1500");
                    }
                });
            } else if (index == 1)//IPTV
            {
                KookongSDK.getIPTV(pid, new IRequestResult<StbList>() {
                    @Override
                    public void onSuccess(String s, StbList stbList) {
                        mStbs = stbList.stbList;
                        if (mStbs != null && mStbs.size() > 0) {
                            // The boxes are serialised with Jackson so the browser can show them;
                            // the user's choice returns as GetDeviceOperatorIptvBrand.
                            ObjectMapper mapper = new ObjectMapper();
                            try {
                                String jsonstr = mapper.writeValueAsString(mStbs);
                                Browser.Set("JokyGetDeviceOperatorIptvBrand", jsonstr);
                            } catch (IOException e) {
                                Browser.Message("无法获取机顶盒运营商数据", "warn", "1500");
                            }
                        } else {
                            Browser.Message("无法获取机顶盒运营商数据", "warn", "1500");
                        }
                    }

                    @Override
                    public void onFail(Integer integer, String s) {
                        Browser.Message("无法获取机顶盒运营商数据", "warn", "1500");
                    }
                });

            } else {
                Browser.Message("无法获取机顶盒运营商数据", "warn", "1500");
            }
        }

        if (type.equals("GetDeviceOperatorIptvBrand")) {
            int index = json.optInt("index");
            // The index points into the mStbs list from the IPTV lookup. A box with no remotes
            // starts no matching and gives no reply.
            List<StbList.Remote> stbRemotes = mStbs.get(index).remotes;
            if (stbRemotes != null && stbRemotes.size() > 0) {
                String remoteIds = remotesToStr(stbRemotes);
                singleMatch = new KKSingleMatchManager();
                singleMatch.getMatchKey(mDeviceType, remoteIds, true, iSingleMatchResult);
            }
        }

        if (type.equals("AcSaveStatus")) {
            // Saves the whole AC state under the same MAC key that IrDataInitAC reads, so the next
            // load resumes from it.
            String acstatestr = mKKACManager.getACStateV2InString();
            DataStoreUtil.i().putString("AC_STATE_" + Config.dev_mac, acstatestr);
        }

        // Each case checks that the change is allowed and changes the AC state. A refused change
        // returns early, so nothing is sent and no status is pushed. After an accepted change, and
        // also after an unknown index through default, the pending send restarts its delay and the
        // status is pushed.
        if (type.equals("AcControl")) {
            String index = json.optString("index");

            switch (index) {
                // Power toggles with no checks. Every other case is refused while the power state
                // is 1, which the status report shows as off.
                case "dy"://电源
                    mKKACManager.changePowerState();
                    break;
                case "zr"://制热
                    if (mKKACManager.getPowerState() == 1) {
                        Browser.Message("关机下不能使用", "warn", "1500");
                        return;
                    }
                    if (mKKACManager.isContainsTargetModel(1) == false) {
                        Browser.Message("该空调不具备制热模式", "warn", "1500");
                        return;
                    } else {
                        mKKACManager.changeACTargetModel(1);
                    }
                    break;
                case "zl"://制冷
                    if (mKKACManager.getPowerState() == 1) {
                        Browser.Message("关机下不能使用", "warn", "1500");
                        return;
                    }
                    if (mKKACManager.isContainsTargetModel(0) == false) {
                        Browser.Message("该空调不具备制冷模式", "warn", "1500");
                        return;

                    } else {
                        mKKACManager.changeACTargetModel(0);
                    }

                    break;
                case "ms": //模式
                    if (mKKACManager.getPowerState() == 1) {
                        Browser.Message("关机下不能使用", "warn", "1500");
                        return;
                    }
                    mKKACManager.changeACModel();
                    break;
                case "fl": //升级风力
                    if (mKKACManager.getPowerState() == 1) {
                        Browser.Message("关机下不能使用", "warn", "1500");
                        return;
                    }
                    if (mKKACManager.isWindSpeedCanControl()) {
                        mKKACManager.changeWindSpeed();
                    } else {
                        Browser.Message("该模式下风速不能调节", "warn", "1500");
                        return;
                    }
                    break;
                // Refused only when the AC can only swing; any other direction type allows the
                // fixed setting.
                case "fx"://固定风向
                    if (mKKACManager.getPowerState() == 1) {
                        Browser.Message("关机下不能使用", "warn", "1500");
                        return;
                    }
                    if (mKKACManager.getCurUDDirectType() == ACStateV2.UDWindDirectType.UDDIRECT_ONLY_SWING) {
                        Browser.Message("没有风向调节功能", "warn", "1500");
                        return;
                    } else {
                        mKKACManager.changeUDWindDirect(ACStateV2.UDWindDirectKey.UDDIRECT_KEY_FIX);
                    }

                    break;
                case "sf": //扫风
                    if (mKKACManager.getPowerState() == 1) {
                        Browser.Message("关机下不能使用", "warn", "1500");
                        return;
                    } else {
                        // Swing needs a direction type that is neither swing-only nor fix-only.
                        if (mKKACManager.getCurUDDirectType() == ACStateV2.UDWindDirectType.UDDIRECT_ONLY_SWING) {
                            Browser.Message("没有风向调节功能", "warn", "1500");
                            return;
                        } else if (mKKACManager.getCurUDDirectType() == ACStateV2.UDWindDirectType.UDDIRECT_ONLY_FIX) {
                            Browser.Message("没有扫风功能", "warn", "1500");
                            return;
                        } else {
                            mKKACManager.changeUDWindDirect(ACStateV2.UDWindDirectKey.UDDIRECT_KEY_SWING);
                        }
                    }
                    break;
                // Temperature changes also depend on the current mode allowing temperature
                // control.
                case "add"://加号
                    if (mKKACManager.getPowerState() == 1) {
                        Browser.Message("关机下不能使用", "warn", "1500");
                        return;
                    } else if (mKKACManager.isTempCanControl() == false) {
                        Browser.Message("在该模式下温度不能调节", "warn", "1500");
                        return;
                    } else {
                        mKKACManager.increaseTmp();
                    }
                    break;
                case "sub"://减号
                    if (mKKACManager.getPowerState() == 1) {
                        Browser.Message("关机下不能使用", "warn", "1500");
                        return;
                    } else if (mKKACManager.isTempCanControl() == false) {
                        Browser.Message("在该模式下温度不能调节", "warn", "1500");
                        return;
                    } else {
                        mKKACManager.decreaseTmp();
                    }
                    break;
                default:
                    break;
            }

            // Restarting the count means the code goes out about 900 ms after the last of a quick
            // series of actions, carrying only the final state.
            SendCount = 0;
            SendFlag = true;

            GetAcStatus();

        }

    }

    /**
     * Builds the status JSON by hand and sends it to the browser. Model types map as 2→4, 0→5,
     * 1→1, 3→3 and 4→2, and any other type gives 0. Wind speeds 0 to 3 map to 1 to 4, and the
     * speed is 1 when it cannot be controlled. "status" is false when the power state is 1. For
     * example, temp 26, power state 0, model 0, speed 1 and a full direction type at direction 0
     * give {"winddirection":true,"windSpeed":2,"mode":5,"status":true,"temp":"26"}.
     */
    static void GetAcStatus() {

        int tmp = mKKACManager.getCurTemp();
        boolean powerstate = !(mKKACManager.getPowerState() == 1);
        String model = "0";
        if (2 == mKKACManager.getCurModelType()) {
            model = "4";
        }
        if (0 == mKKACManager.getCurModelType()) {
            model = "5";
        }
        if (1 == mKKACManager.getCurModelType()) {
            model = "1";
        }
        if (3 == mKKACManager.getCurModelType()) {
            model = "3";
        }
        if (4 == mKKACManager.getCurModelType()) {
            model = "2";
        }

        String windspeed = "1";
        if (mKKACManager.isWindSpeedCanControl()) {
            int speed = mKKACManager.getCurWindSpeed();

            switch (speed) {
                case 0:
                    windspeed = "1";
                    break;
                case 1:
                    windspeed = "2";
                    break;
                case 2:
                    windspeed = "3";
                    break;
                case 3:
                    windspeed = "4";
                    break;
                default:
                    break;
            }
        }

        if (mKKACManager.getCurUDDirectType() == ACStateV2.UDWindDirectType.UDDIRECT_ONLY_SWING) {
        }
        // Direction defaults to "true". It becomes "false" for fix-only types, and for full types
        // it is "true" only when the current direction is 0.
        String windDirection = "true";
        if (mKKACManager.getCurUDDirectType() == ACStateV2.UDWindDirectType.UDDIRECT_ONLY_FIX) {
            windDirection = "false";
        }

        if (mKKACManager.getCurUDDirectType() == ACStateV2.UDWindDirectType.UDDIRECT_FULL) {
            int direct = mKKACManager.getCurUDDirect();
            if (direct == 0) {
                windDirection = "true";
            } else {
                windDirection = "false";
            }
        }


        // winddirection, windSpeed, mode and status go in as bare JSON values, while temp is
        // quoted as a string.
        Browser.Set("JokySetAcStatus", "{\"winddirection\":" + windDirection + ",\"windSpeed\":" + windspeed + ",\"mode\":" + model + ",\"status\":" + String.valueOf(powerstate) + ",\"temp\":\"" + String.valueOf(tmp) + "\"}");


    }

    /**
     * Maps a device name to the SDK type number and fetches that type's brands. A name not listed
     * leaves mDeviceType as it was. On success the list is kept for GetDeviceBrandCode and sent to
     * the browser as Jackson JSON; on failure the browser gets "error".
     */
    static void GetDeviceBrand(String devicetype) {

        if (devicetype.equals("AC")) {
            mDeviceType = 5;
        }

        if (devicetype.equals("STB")) {
            mDeviceType = 1;
        }
        if (devicetype.equals("TV")) {
            mDeviceType = 2;
        }
        if (devicetype.equals("FAN")) {
            mDeviceType = 8;
        }
        if (devicetype.equals("WATER_HEATER")) {
            mDeviceType = 12;
        }
        if (devicetype.equals("BOX")) {
            mDeviceType = 3;
        }
        if (devicetype.equals("PRO")) {
            mDeviceType = 6;
        }
        if (devicetype.equals("AIR_CLEANER")) {
            mDeviceType = 11;
        }
        if (devicetype.equals("DVD")) {
            mDeviceType = 4;
        }
        if (devicetype.equals("LIGHT")) {
            mDeviceType = 10;
        }

        if (devicetype.equals("SLR")) {
            mDeviceType = 9;
        }

        if (devicetype.equals("PA")) {
            mDeviceType = 7;
        }


        KookongSDK.getBrandListFromNet(mDeviceType, new IRequestResult<BrandList>() {

            @Override
            public void onSuccess(String msg, BrandList result) {
                // 网络获取品牌列表成功
                brandList = result.brandList;
                ObjectMapper mapper = new ObjectMapper();
                try {
                    String jsonstr = mapper.writeValueAsString(brandList);
                    Browser.Set("JokyGetDeviceBrand", jsonstr);
                } catch (IOException e) {
                    Browser.Set("JokyGetDeviceBrand", "error");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(Integer errorCode, String msg) {
                Log.d("OhhTest", "httpGetBrand faild code=" + errorCode + ",msg=" + msg);
                Browser.Set("JokyGetDeviceBrand", "error");
            }
        });

    }

    /**
     * Joins the rids with commas and no trailing comma, for example [101, 205, 7] gives
     * "101,205,7"; an empty list gives "".
     */
    private static String listToStr(List<Integer> rids) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < rids.size(); i++) {
            sb.append(rids.get(i));
            if (i < rids.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Same joining as listToStr, using each remote's rid.
     */
    private static String remotesToStr(List<StbList.Remote> remotes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < remotes.size(); i++) {
            sb.append(remotes.get(i).rid);
            if (i < remotes.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Starts location updates and checks the result once, 3000 ms later, with no retry. The
     * no-argument Handler binds to the calling thread's Looper, so this must run on a thread that
     * has one. On success the province, city and district resolve to an area id, and the area's
     * operators are sent to the browser for the user to choose from.
     */
    public static void GetLocation() {

        Location.Init(MainActivity.context);
        Location.startLocation();

        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Location.Flag) {
                    //根据省市区获取地区ID
                    KookongSDK.getAreaId(Location.mlocation.getProvince(), Location.mlocation.getCity(), Location.mlocation.getDistrict(), new IRequestResult<Integer>() {
                        @Override
                        public void onSuccess(String s, Integer aidParam) {
                            // Stored for GetDeviceOperatorBrand, which passes it with the chosen
                            // operator's spId when looking up remote ids.
                            mAreaId = aidParam;
                            //异步联网获取机顶盒运营商,传入一个机顶盒运营商获取成功回调
                            KookongSDK.getOperaters(mAreaId, new IRequestResult<SpList>() {
                                @Override
                                public void onSuccess(String s1, SpList spList) {

                                    ObjectMapper mapper = new ObjectMapper();
                                    try {
                                        String jsonstr = mapper.writeValueAsString(spList);
                                        Browser.Set("JokyGetDeviceOperator", jsonstr);
                                    } catch (IOException e) {
                                        Browser.Message("获取数据错误", "warn", "1500");
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFail(Integer errorCode1, String msg1) {
                                    Browser.Message("无法获取机顶盒运营商列表" + msg1, "warn", "1500");
                                    Log.d("OhhTest", "httpGetOperator faild：errorCode=" + errorCode1 + ",msg=" + msg1);
                                }
                            });
                        }

                        @Override
                        public void onFail(Integer errorCode, String msg) {
                            Log.d("OhhTest", "httpGetAreadId faild：errorCode=" + errorCode + ",msg=" + msg);
                            Browser.Message("无法获取" + Location.mlocation.getProvince() + Location.mlocation.getCity() + "的机顶盒运营商列表" + msg, "warn", "1500");
                        }
                    });
                } else {
                    Browser.Message("获取定位信息失败", "warn", "1500");
                }
            }
        }, 3000);
    }

}
