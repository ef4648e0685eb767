/*
 * Turns JSON commands from a browser layer into calls on the Kookong infrared SDK and passes each
 * result back through Browser.Set under a fixed key. cmd is the single entry point and branches on
 * the "cmd" field. Brand lookup, remote lookup and code export are asynchronous, so their replies
 * arrive later from SDK callbacks. All state is static and shared by every command: the key walk
 * over AC candidates or test keys, the JSON export buffer, and one air-conditioner state manager.
 * The key-walk commands only work after getAllRemoteIds has filled a list. AC state is stored per
 * device id in SharedPreferences and restored from there.
 */
package com.google.ohh.component;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.ohh.MainActivity;
import com.hzy.tvmao.KKACManagerV2;
import com.hzy.tvmao.KKSingleMatchManager;
import com.hzy.tvmao.KookongSDK;
import com.hzy.tvmao.interf.IRequestResult;
import com.hzy.tvmao.interf.ISingleMatchResult;
import com.hzy.tvmao.ir.ac.ACStateV2;
import com.kookong.app.data.BrandList;
import com.kookong.app.data.IrData;
import com.kookong.app.data.IrDataList;
import com.kookong.app.data.RcTestRemoteKeyV3;
import com.kookong.app.data.RemoteList;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class Kookong2 {

    private static Kookong instance;

    private static Context context;

    private static KKSingleMatchManager singleMatch;

    /**
     * Candidate AC remotes returned by testIRDataById, indexed by mKeyIndex while matching the
     * type-5 device.
     */
    private static List<IrData> irDatas;

    /**
     * Current group of test keys from onNextGroupKey, indexed by mKeyIndex while matching
     * non-type-5 devices; stays null until the first group arrives.
     */
    private static List<RcTestRemoteKeyV3> testKeyList;

    /**
     * Shared export buffer that JsonInit, AddJson and GetJsonString build in turn; every export
     * starts over with JsonInit, so two exports must not build at the same time.
     */
    private  static String json_string = "";

    private static void JsonInit(){
        json_string = "[";
    }

    /**
     * The length test puts a comma only before the second and later items: after JsonInit the
     * buffer is "[" (length 1), and the first item makes it much longer than 3. The code is
     * inserted as the raw body of a JSON array, so it must already be comma-separated numbers, as
     * GetCodeAC and the SDK pulse strings are.
     */
    private static void AddJson(String name, String code ){
        if(json_string.length()>3){
            json_string += ",";
        }
        String item = "{\"name\":\"" + name + "\",\"code\":[" + code + "]}";
        json_string += item;
    }

    /**
     * Adds the closing bracket to a copy of the buffer and leaves the buffer unchanged, so the
     * getIRDataById export can call it twice (once to log, once to send) and get the same text.
     */
    private static String GetJsonString(){
        return json_string+"]";
    }

    /**
     * Logs the SDK init result, turns on debug mode and returns false whatever init reported;
     * callers ignore the return value.
     */
    public static boolean Init(String fmid){
        //初始化SDK
        LogManage.Print("SDK 初始化结果："+ KookongSDK.init(MainActivity.context, "YOUR_KOOKONG_APP_KEY", fmid));
        KookongSDK.setDebugMode(true);
        return false;
    }

    /**
     * Each test keeps the earlier value unless it matches, but the STB test replaces the AC test's
     * result. So "STB" gives 1, while "AC" and any unlisted name give 5. Later code treats 5 as
     * the air-conditioner path. Example: "TV" passes the STB test as 5, then the TV test sets it
     * to 2, and no later test matches.
     */
    static int GetDeviceType(String deviceType){
        int deviceID = 1;
        deviceID = deviceType.equals("AC")?1:5;
        deviceID = deviceType.equals("STB")?1:5;
        deviceID = deviceType.equals("TV")?2:deviceID;
        deviceID = deviceType.equals("FAN")?8:deviceID;
        deviceID = deviceType.equals("WATER_HEATER")?12:deviceID;
        deviceID = deviceType.equals("BOX")?3:deviceID;
        deviceID = deviceType.equals("PRO")?6:deviceID;
        deviceID = deviceType.equals("AIR_CLEANER")?11:deviceID;
        deviceID = deviceType.equals("DVD")?4:deviceID;
        deviceID = deviceType.equals("LIGHT")?10:deviceID;
        deviceID = deviceType.equals("SLR")?9:deviceID;
        deviceID = deviceType.equals("PA")?7:deviceID;
        return deviceID;
    }

    //获取品牌列表
    static void GetDeviceBrand(String deviceType){
        // Asynchronous: the brand list is turned into JSON with Jackson and set under
        // AppInfraredGetDeviceBrand. A serialization failure or a failed request sets "error"
        // under the same key instead.
        KookongSDK.getBrandListFromNet(GetDeviceType(deviceType) ,new IRequestResult<BrandList>() {
            @Override
            public void onSuccess(String s, BrandList brandList) {
                List<BrandList.Brand> list;
                list = brandList.brandList;

                ObjectMapper mapper = new ObjectMapper();
                try {
                    String json = mapper.writeValueAsString(list);
                    Browser.Set("AppInfraredGetDeviceBrand", json);
                } catch (IOException e) {
                    Browser.Set("AppInfraredGetDeviceBrand", "error");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(Integer integer, String s) {
                LogManage.Print("httpGetBrand faild code=" + integer + ",msg=" + s);
                Browser.Set("AppInfraredGetDeviceBrand", "error");
            }
        });
    }

    static void GetDeviceBrandRemoteIds(String deviceType) {
    }

    /**
     * Joins the ids with commas and no trailing separator, so [3, 7, 9] becomes "3,7,9" and an
     * empty list gives an empty string; the SDK takes this as a multi-id argument.
     */
    private static String listToStr(List<Integer> list){
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i));
            if (i < list.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * The only AC state machine. Matching, export and ac_control all drive it, and it describes
     * whichever IrData was last passed to IrDataInitAC.
     */
    private static KKACManagerV2 mKKACManager = new KKACManagerV2();

    private static IrData mIrData;

    /**
     * Loads the remote's rid, exts and keys first, then restores the state string that GetAcStatus
     * saved for the current dev_id in the "Joky" preferences. If nothing was saved, the stored
     * default is an empty string.
     */
    public static void IrDataInitAC(IrData irData){
        mIrData = irData;
        mKKACManager.initIRData(mIrData.rid,mIrData.exts,mIrData.keys);
        SharedPreferences mySharedPreferences = MainActivity.context.getSharedPreferences("Joky", Context.MODE_PRIVATE);
        String AcStateV2 = mySharedPreferences.getString("AC_STATE_" + dev_id, "");
        LogManage.Print("222222222233333333");
        LogManage.Print(AcStateV2);
        mKKACManager.setACStateV2FromString(AcStateV2);
    }

    /**
     * Turns the manager's current IR pattern into comma-separated numbers, e.g. {9000,4500,560}
     * becomes "9000,4500,560". Callers wrap it in brackets or pass it to AddJson as an array body.
     */
    public static String GetCodeAC(){
        int value[] =mKKACManager.getACIRPatternIntArray();
        String codes = "";
        for(int i=0;i<value.length;i++){
            codes += value[i];
            if(i<value.length-1) codes += ",";
        }
        return codes;
    }

    /**
     * Temperature tried while matching an AC remote. A new candidate list resets it to 25, and
     * each success_key raises it by one until it reaches 28.
     */
    private static int mACvalue = 25;
    /**
     * Position in irDatas (type 5) or testKeyList (other types). Reset to 0 whenever a new list
     * arrives, and kept in 0..mKeyMax-1 by last_key and next_key.
     */
    private static int mKeyIndex = 0;

    /**
     * Size of the list being walked; labels show the position as (mKeyIndex+1)/mKeyMax.
     */
    private static int mKeyMax;

    /**
     * The branches are separate ifs rather than else-ifs, but their command strings differ, so at
     * most one runs. The asynchronous branches return before their reply is set.
     */
    public static void cmd(JSONObject json){
        LogManage.Print("Kookong:"+json);
        String cmd = json.optString("cmd");
        if(cmd.equals("init")){
            Init(json.optString("fmid"));
            // Replies with code 0 straight away, since Init's return value is not checked.
            Browser.Set("AppInfraredInit", "{\"code\":0}");
        }
        if(cmd.equals("getBrandListFromNet")){
            GetDeviceBrand(json.optString("device_type"));
        }

        // Looks up every remote id for the brand and starts matching. Type 5 tests all the AC
        // candidates at once; other types go through the single-match manager, whose callbacks
        // supply the keys.
        if(cmd.equals("getAllRemoteIds")){
            final String device_type = json.optString("device_type");
            int brandId = json.optInt("brandId");
            KookongSDK.getAllRemoteIds(GetDeviceType(device_type), brandId, 0, 0, new IRequestResult<RemoteList>() {
                @Override
                public void onSuccess(String s, RemoteList remoteList) {
                    List<Integer> remoteIds = remoteList.rids;
                    // With no ids, no reply is sent at all.
                    if(remoteIds!=null&&remoteIds.size()>0){
                        final String Ids = listToStr(remoteIds);
                        mKeyIndex = 0;
                        LogManage.Print("remoteIds:"+Ids);
                        if(GetDeviceType(device_type)==5){
                            KookongSDK.testIRDataById(Ids, 5, new IRequestResult<IrDataList>() {
                                @Override
                                public void onSuccess(String s, IrDataList irDataList) {
                                    irDatas = irDataList.getIrDataList();
                                    mKeyIndex = 0;
                                    mKeyMax = irDatas.size();
                                    // Loads the first candidate and resets the test temperature.
                                    // With four candidates the label reads "制冷25度(1/4)".
                                    IrDataInitAC(irDatas.get(mKeyIndex));
                                    mACvalue = 25;
                                    Browser.Set("AppInfraredGetDeviceBrandRemoteId", "{\"code\":0}");
                                    Browser.Set("AppInfraredGetDeviceBrandCode", "制冷"+ mACvalue +"度("+(mKeyIndex+1)+"/"+mKeyMax+")");
                                }

                                @Override
                                public void onFail(Integer integer, String s) {
                                    LogManage.Print("333333333333333");
                                    Browser.Set("AppInfraredGetDeviceBrand", "error");
                                }
                            });
                        }else{
                            // Each search gets a new manager, replacing the one success_key uses.
                            // The first key group arrives later through onNextGroupKey.
                            singleMatch = new KKSingleMatchManager();
                            singleMatch.getMatchKey(GetDeviceType(device_type), Ids, true, iSingleMatchResult);
                            Browser.Set("AppInfraredGetDeviceBrandRemoteId", "{\"code\":0}");
                        }
                    }
                }

                @Override
                public void onFail(Integer integer, String s) {
                    Browser.Set("AppInfraredGetDeviceBrand", "error");
                }
            });
        }

        // Steps back one candidate, stopping at 0. The other-type branch reads testKeyList, so a
        // key group must have arrived already.
        if(cmd.equals("last_key")){
            String device_type = json.optString("device_type");
            if(mKeyIndex>0){
                mKeyIndex--;
            }
            if(GetDeviceType(device_type)==5){
                IrDataInitAC(irDatas.get(mKeyIndex));
                Browser.Set("AppInfraredGetDeviceBrandCode", "制冷"+ mACvalue +"度("+(mKeyIndex+1)+"/"+mKeyMax+")");
            }else{
                Browser.Set("AppInfraredGetDeviceBrandCode", testKeyList.get(mKeyIndex).displayName+"("+(mKeyIndex+1)+"/"+mKeyMax+")");
            }

        }

        // Steps forward one candidate, stopping at the last one: with mKeyMax 4, an index of 3
        // stays 3.
        if(cmd.equals("next_key")){
            String device_type = json.optString("device_type");
            if(mKeyIndex<mKeyMax-1){
                mKeyIndex++;
            }
            if(GetDeviceType(device_type)==5){
                IrDataInitAC(irDatas.get(mKeyIndex));
                Browser.Set("AppInfraredGetDeviceBrandCode", "制冷"+ mACvalue +"度("+(mKeyIndex+1)+"/"+mKeyMax+")");
            }else{
                Browser.Set("AppInfraredGetDeviceBrandCode", testKeyList.get(mKeyIndex).displayName+"("+(mKeyIndex+1)+"/"+mKeyMax+")");
            }

        }

        //点击匹配按钮
        if(cmd.equals("match_key")){
            // For type 5, power state 1 is toggled away first (elsewhere the code treats 1 as
            // off). Then mode 0, the mode labelled cooling in the export, is set at mACvalue, and
            // that pattern is sent. Other types send the current test key's pulse data.
            String device_type = json.optString("device_type");
            LogManage.Print("device_type:"+device_type);

            if(GetDeviceType(device_type)==5){
                if(mKKACManager.getPowerState()==1){
                    mKKACManager.changePowerState();
                }
                mKKACManager.changeACTargetModel(0);
                mKKACManager.setTargetTemp(mACvalue);
                Browser.Set("AppInfraredSendDeviceBrandCode", "[" + GetCodeAC() + "]");
            }else{
                Browser.Set("AppInfraredSendDeviceBrandCode", "["+testKeyList.get(mKeyIndex).pulseData+"]");
            }
        }

        //点击有效按钮
        if(cmd.equals("success_key")){
            // For type 5, each confirmation raises the test temperature. Starting at 25,
            // confirmations at 25, 26 and 27 reach 28, and the candidate's rid is then offered for
            // saving. Other types report the working key, and the answer comes back through
            // iSingleMatchResult.
            String device_type = json.optString("device_type");
            if(GetDeviceType(device_type)==5){
                mACvalue++;
                if(mACvalue>=28){
                    Browser.Set("AppInfraredSaveDeviceBrandCodeShow", Integer.toString(irDatas.get(mKeyIndex).rid));
                }else{
                    Browser.Set("AppInfraredGetDeviceBrandCode", "制冷"+ mACvalue +"度("+(mKeyIndex+1)+"/"+mKeyMax+")");
                }
            }else{
                RcTestRemoteKeyV3 key = testKeyList.get(mKeyIndex);
                singleMatch.keyIsWorking(key, iSingleMatchResult);
            }
        }


        // Exports a full named code set for one remote as a JSON array under
        // AppInfraredSaveDeviceBrandCode; an empty result, a wrong data type or a failed request
        // sets "error".
        if(cmd.equals("getIRDataById")){
            String device_type = json.optString("device_type");
            final String RemoteId = json.optString("RemoteId");
            if(GetDeviceType(device_type)==5){
                KookongSDK.getIRDataById(RemoteId, 5, new IRequestResult<IrDataList>() {
                    @Override
                    public void onSuccess(String s1, IrDataList irDataList) {
                        List<IrData> irDatas = irDataList.getIrDataList();
                        if(irDatas!=null&&irDatas.size()>0){
                            IrData irData = irDatas.get(0);
                            // The AC export needs a type other than 1, and the other-type export
                            // below needs a type other than 2.
                            if(irData.type!=1){
                                IrDataInitAC(irData);
                                // If power is in state 1 it is toggled out, then toggled once
                                // more. With a two-state power flag, the "关闭" pattern is therefore
                                // taken in state 1. The later toggle, mode 2 and a temperature of
                                // 26 give the "打开" pattern.
                                if(mKKACManager.getPowerState()==1){
                                    mKKACManager.changePowerState();
                                }
                                mKKACManager.changePowerState();
                                String codesOff = GetCodeAC();
                                JsonInit();
                                mKKACManager.changeACTargetModel(2);
                                AddJson("关闭",codesOff);
                                mKKACManager.changePowerState();
                                mKKACManager.setTargetTemp(26);
                                AddJson("打开",GetCodeAC());
                                // Index i holds the text of i for 16 through 30, and the clamping
                                // below keeps i within that range.
                                String strTemp[] = { "", "", "", "", "",
                                        "", "", "", "", "", "", "", "", "", "",
                                        "", "16", "17", "18", "19", "20", "21",
                                        "22", "23", "24", "25", "26", "27", "28",
                                        "29", "30"};
                                int min = mKKACManager.getMinTemp();
                                int max = mKKACManager.getMaxTemp();
                                if (min < 16) min = 16;
                                // A maximum of -1 is treated as unbounded. Example: min 17 and max
                                // 32 give temperatures 17 to 30, which is 14 entries per mode.
                                if (max > 30 || max == -1) max = 30;

                                // Modes 0 and 1 are exported only if the remote supports them. A
                                // full range in both modes gives 2 + 15 + 15 = 32 entries.
                                if(mKKACManager.isContainsTargetModel(0)) {
                                    mKKACManager.changeACTargetModel(0);
                                    for (int i = min; i <= max; i++) {
                                        mKKACManager.setTargetTemp(i);
                                        AddJson("冷"+strTemp[i],GetCodeAC());
                                    }
                                }
                                if(mKKACManager.isContainsTargetModel(1)) {
                                    mKKACManager.changeACTargetModel(1);
                                    for (int i = min; i <= max; i++) {
                                        mKKACManager.setTargetTemp(i);
                                        AddJson("热"+strTemp[i],GetCodeAC());
                                    }
                                }

                                Browser.Set("AppInfraredSaveDeviceBrandCode", GetJsonString());

                            }else{
                                Browser.Set("AppInfraredSaveDeviceBrandCode", "error");
                            }
                        }else{
                            Browser.Set("AppInfraredSaveDeviceBrandCode", "error");
                        }
                    }

                    @Override
                    public void onFail(Integer integer, String s1) {
                        Browser.Set("AppInfraredSaveDeviceBrandCode", "error");
                    }
                });
            }else{
                KookongSDK.getIRDataById(RemoteId, GetDeviceType(device_type), new IRequestResult<IrDataList>() {
                    @Override
                    public void onSuccess(String s1, IrDataList irDataList) {
                        LogManage.Print("onSuccess:"+s1);
                        List<IrData> irDatas = irDataList.getIrDataList();
                        if(irDatas!=null&&irDatas.size()>0){
                            LogManage.Print("onSuccess:"+irDatas.size());
                            IrData irData = irDatas.get(0);
                            if(irData.type!=2){
                                JsonInit();
                                // Each key name has the listed ASCII symbols swapped for their
                                // full-width forms, and spaces removed, so "Vol +" becomes "Vol＋".
                                // A key named "电源" also adds "打开" and "关闭" entries with the same
                                // pulse, just before its own entry.
                                for(int i=0;i<irData.keys.size();i++){
                                    String name = irData.keys.get(i).fname;
                                    name = name.replace("+","＋");
                                    name = name.replace("-","－");
                                    name = name.replace("/","／");
                                    name = name.replace("#","＃");
                                    name = name.replace("*","＊");
                                    name = name.replace("=","＝");
                                    name = name.replace("\\","＼");
                                    name = name.replace(" ","");
                                    name = name.replace(" ","");
                                    name = name.replace(" ","");

                                    if(name.equals("电源")){
                                        AddJson("打开",irData.keys.get(i).pulse);
                                        AddJson("关闭",irData.keys.get(i).pulse);
                                    }
                                    AddJson(name,irData.keys.get(i).pulse);
                                }
                                LogManage.Print(GetJsonString());
                                Browser.Set("AppInfraredSaveDeviceBrandCode", GetJsonString());
                            }else{
                                Browser.Set("AppInfraredSaveDeviceBrandCode", "error");
                            }

                        }else{
                            Browser.Set("AppInfraredSaveDeviceBrandCode", "error");
                        }
                    }

                    @Override
                    public void onFail(Integer integer, String s1) {
                        LogManage.Print("onFail:"+s1);
                        Browser.Set("AppInfraredSaveDeviceBrandCode", "error");
                    }
                });
            }
        }

        // Each case checks its preconditions first. A refusal sets AppMessage and returns, so
        // nothing is sent and no state is saved. All cases except "dy" refuse while power is in
        // state 1. An unknown key matches no case but still sends the current pattern and saves
        // the status.
        if(cmd.equals("ac_control")){
            String key = json.optString("key");
            LogManage.Print("key:" + key);

            switch (key){
                case "ms":
                    if(mKKACManager.getPowerState()==1){
                        Browser.Set("AppMessage", "关机状态不能使用");
                        return;
                    }
                    mKKACManager.changeACModel();
                    break;
                case "dy":
                    mKKACManager.changePowerState();
                    break;
                case "add":
                    if(mKKACManager.getPowerState()==1){
                        Browser.Set("AppMessage", "关机状态不能使用");
                        return;
                    }
                    if(!mKKACManager.isTempCanControl()){
                        Browser.Set("AppMessage", "在该模式下温度不能调节");
                        return;
                    }
                    mKKACManager.increaseTmp();
                    break;
                case "sub":
                    if(mKKACManager.getPowerState()==1){
                        Browser.Set("AppMessage", "关机状态不能使用");
                        return;
                    }
                    if(!mKKACManager.isTempCanControl()){
                        Browser.Set("AppMessage", "在该模式下温度不能调节");
                        return;
                    }
                    mKKACManager.decreaseTmp();
                    break;
                case "sf":
                    if(mKKACManager.getPowerState()==1){
                        Browser.Set("AppMessage", "关机状态不能使用");
                        return;
                    }
                    // Swing needs a direction type that has both options: "only swing" and "only
                    // fix" are both refused. "fx" below refuses only "only swing".
                    if(mKKACManager.getCurUDDirectType()==ACStateV2.UDWindDirectType.UDDIRECT_ONLY_SWING){
                        Browser.Set("AppMessage", "没有风向调节功能");
                        return;
                    }
                    if(mKKACManager.getCurUDDirectType()==ACStateV2.UDWindDirectType.UDDIRECT_ONLY_FIX){
                        Browser.Set("AppMessage", "没有扫风功能");
                        return;
                    }
                    mKKACManager.changeUDWindDirect(ACStateV2.UDWindDirectKey.UDDIRECT_KEY_SWING);
                    break;
                case "fl":
                    if(mKKACManager.getPowerState()==1){
                        Browser.Set("AppMessage", "关机状态不能使用");
                        return;
                    }
                    if(!mKKACManager.isWindSpeedCanControl()){
                        Browser.Set("AppMessage", "该模式下风速不能调节");
                        return;
                    }
                    mKKACManager.changeWindSpeed();
                    break;
                case "fx":
                    if(mKKACManager.getPowerState()==1){
                        Browser.Set("AppMessage", "关机状态不能使用");
                        return;
                    }
                    if(mKKACManager.getCurUDDirectType()==ACStateV2.UDWindDirectType.UDDIRECT_ONLY_SWING){
                        Browser.Set("AppMessage", "没有风向调节功能");
                        return;
                    }
                    mKKACManager.changeUDWindDirect(ACStateV2.UDWindDirectKey.UDDIRECT_KEY_FIX);
                    break;
                case "zl":
                    if(mKKACManager.getPowerState()==1){
                        Browser.Set("AppMessage", "关机状态不能使用");
                        return;
                    }
                    if(!mKKACManager.isContainsTargetModel(0)){
                        Browser.Set("AppMessage", "该空调不具备制冷模式");
                        return;
                    }
                    mKKACManager.changeACTargetModel(0);
                    break;
                case "zr":
                    if(mKKACManager.getPowerState()==1){
                        Browser.Set("AppMessage", "关机状态不能使用");
                        return;
                    }
                    if(!mKKACManager.isContainsTargetModel(1)){
                        Browser.Set("AppMessage", "该空调不具备制热模式");
                        return;
                    }
                    mKKACManager.changeACTargetModel(1);
                    break;
            }


            // The new pattern is sent first, then GetAcStatus reports the state and saves it for
            // dev_id.
            Browser.Set("AppInfraredSendCode", "[" + GetCodeAC() + "]");
            GetAcStatus();
        }

        if(cmd.equals("getIRDataById2")){
            int id = json.optInt("id");
            String device_type = json.optString("type");
            // dev_id is set before the request so that IrDataInitAC, run from the callback,
            // restores this device's saved state. A missing "dev_id" or "id" reads as 0 through
            // optInt.
            dev_id = String.valueOf(json.optInt("dev_id"));
            String fmid = json.optString("fmid");
            Init(fmid);
            KookongSDK.getIRDataById(Integer.toString(id), GetDeviceType(device_type), new IRequestResult<IrDataList>() {
                @Override
                public void onSuccess(String s1, IrDataList irDataList) {
                    List<IrData> irDatas = irDataList.getIrDataList();
                    if(irDatas!=null&&irDatas.size()>0){
                        IrData irData = irDatas.get(0);
                        if(irData.type!=1){
                            IrDataInitAC(irData);
                            // Reports the restored state, which also stores it again under the
                            // same key. A failure is only logged, and nothing is sent back.
                            GetAcStatus();
                        }
                    }
                }

                @Override
                public void onFail(Integer integer, String s1) {
                    LogManage.Print("11111111111111111111:"+s1);
                }
            });
        }
    }

    /**
     * Suffix of the preferences key for saved AC state. Every command shares it, and it stays ""
     * until getIRDataById2 sets it.
     */
    private static String dev_id = "";

    static void GetAcStatus(){
        String statusJson = "";
        int temp=0;
        boolean status = false;
        String mode = "0";
        String windSpeed = "1";
        String winddirection = "true";

        temp = mKKACManager.getCurTemp();
        // Power state 1 is reported as off, and any other value as on.
        status = mKKACManager.getPowerState()==1?false:true;
        // The model type is mapped as 0→"5", 1→"1", 2→"4", 3→"3", 4→"2"; any other value stays
        // "0".
        mode = (2 == mKKACManager.getCurModelType() ? "4" : "0");
        mode = (0 == mKKACManager.getCurModelType() ? "5" : mode);
        mode = (1 == mKKACManager.getCurModelType() ? "1" : mode);
        mode = (3 == mKKACManager.getCurModelType() ? "3" : mode);
        mode = (4 == mKKACManager.getCurModelType() ? "2" : mode);

        // Wind speeds 1 to 3 map to "2" to "4". Any other speed, or a mode where speed can't be
        // controlled, keeps the default "1".
        if (mKKACManager.isWindSpeedCanControl()) {
            switch (mKKACManager.getCurWindSpeed()) {
                case 1:
                    windSpeed = "2";
                    break;
                case 2:
                    windSpeed = "3";
                    break;
                case 3:
                    windSpeed = "4";
                    break;
            }
        }

        // "Only fix" gives false. "Full" gives true only when the current direction is 0. Any
        // other type keeps true.
        if (mKKACManager.getCurUDDirectType() == ACStateV2.UDWindDirectType.UDDIRECT_ONLY_FIX) {
            winddirection = "false";
        }

        if (mKKACManager.getCurUDDirectType() == ACStateV2.UDWindDirectType.UDDIRECT_FULL) {
            winddirection = (0 == mKKACManager.getCurUDDirect()) ? "true" : "false" ;
        }

        // Only temp is quoted. Example: mode 0, speed 2, full direction 0, on, 26 gives
        // {"winddirection":true,"windSpeed":3,"mode":5,"status":true,"temp":"26"}.
        statusJson = "{\"winddirection\":"+winddirection+",\"windSpeed\":"+windSpeed+",\"mode\":"+mode+",\"status\":"+String.valueOf(status)+",\"temp\":\""+String.valueOf(temp)+"\"}";

        Browser.Set("AppSetAcStatus", statusJson);
        SharedPreferences mySharedPreferences = MainActivity.context.getSharedPreferences("Joky", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        // The state string saved here is what IrDataInitAC reads back for the same dev_id. apply
        // writes it in the background.
        editor.putString("AC_STATE_" + dev_id, mKKACManager.getACStateV2InString());
        editor.apply();


    }

    /**
     * One shared listener for both getMatchKey and keyIsWorking. A matched code is offered for
     * saving, while no match and errors are only logged, so the browser receives no reply for
     * them.
     */
    static ISingleMatchResult iSingleMatchResult = new ISingleMatchResult(){
        @Override
        public void onMatchedIR(String code) {
            LogManage.Print("iSingleMatchResult:"+code);
            Browser.Set("AppInfraredSaveDeviceBrandCodeShow", code);
        }

        @Override
        public void onNextGroupKey(List<RcTestRemoteKeyV3> ruleList) {
            LogManage.Print("iSingleMatchResult:onNextGroupKey");
            // A new group replaces the key list and its size, and starts at its first key.
            mKeyMax = ruleList.size();
            testKeyList = ruleList;
            mKeyIndex = 0;
            RcTestRemoteKeyV3 key = ruleList.get(mKeyIndex);
            // Shows the group's first key, e.g. "(1/6)" for a group of six.
            Browser.Set("AppInfraredGetDeviceBrandCode",  key.displayName + "(" + (mKeyIndex + 1) + "/" + mKeyMax + ")");
        }

        @Override
        public void onNotMatchIR() {
            LogManage.Print("iSingleMatchResult:onNotMatchIR");
        }

        @Override
        public void onError() {
            LogManage.Print("iSingleMatchResult:onError");
        }
    };

}
