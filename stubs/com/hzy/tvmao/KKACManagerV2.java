// Stand-in for the IR remote SDK's air-conditioner manager (com.hzy.tvmao): a state machine over
// ACStateV2 bounded by what the remote supports, and the IR frame of the current state.
// The remote's exts (the data set's own format): 1 timing "leadMark,leadSpace,bitMark,zeroSpace,
// oneSpace" (us), 2 address byte, 3 modes, 4 temperature range "min,max", 5 wind speeds,
// 6 up/down direction "0,n" full with n fixed positions, "1,n" fixed only, "2" swing only.
// Frame: lead, then address, power|mode<<1|swing<<4, temperature, speed|direction<<4 and their
// sum, each byte low bit first as mark + zero/one space, then a closing mark.
package com.hzy.tvmao;

import com.hzy.tvmao.ir.ac.ACStateV2;
import com.kookong.app.data.IrData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KKACManagerV2 {
    private final ACStateV2 state = new ACStateV2();
    private int[] timing = {9000, 4500, 560, 560, 1690};
    private int address;
    private List<Integer> modes = new ArrayList<>();
    private List<Integer> speeds = new ArrayList<>();
    private int minTemp = -1, maxTemp = -1;
    private ACStateV2.UDWindDirectType udType = ACStateV2.UDWindDirectType.UDDIRECT_ONLY_SWING;
    private int udPositions;

    public void initIRData(int rid, HashMap<Integer, String> exts, List<IrData.IrKey> keys) {
        HashMap<Integer, String> e = exts == null ? new HashMap<Integer, String>() : exts;
        if (e.containsKey(1)) {
            List<Integer> t = ints(e.get(1));
            for (int i = 0; i < 5 && i < t.size(); i++) timing[i] = t.get(i);
        }
        address = e.containsKey(2) ? Integer.parseInt(e.get(2).trim()) & 0xFF : rid & 0xFF;
        modes = e.containsKey(3) ? ints(e.get(3)) : ints("0");
        List<Integer> range = ints(e.get(4));
        minTemp = range.size() == 2 ? range.get(0) : -1;
        maxTemp = range.size() == 2 ? range.get(1) : -1;
        speeds = e.containsKey(5) ? ints(e.get(5)) : ints("0");
        List<Integer> ud = ints(e.get(6));
        int kind = ud.isEmpty() ? 2 : ud.get(0);
        udType = kind == 0 ? ACStateV2.UDWindDirectType.UDDIRECT_FULL
                : kind == 1 ? ACStateV2.UDWindDirectType.UDDIRECT_ONLY_FIX : ACStateV2.UDWindDirectType.UDDIRECT_ONLY_SWING;
        udPositions = ud.size() > 1 ? ud.get(1) : 1;
        state.load("1," + (modes.contains(0) ? 0 : modes.get(0)) + ",26," + speeds.get(0) + ","
                + (udType == ACStateV2.UDWindDirectType.UDDIRECT_ONLY_FIX ? 1 : 0));
        fit();
    }

    private static List<Integer> ints(String list) {
        List<Integer> out = new ArrayList<>();
        if (list != null) for (String s : list.split(",")) if (!s.trim().isEmpty()) out.add(Integer.parseInt(s.trim()));
        return out;
    }

    /** Brings the state within what this remote supports. */
    private void fit() {
        if (state.power != 0) state.power = 1;
        if (!modes.contains(state.model)) state.model = modes.get(0);
        if (minTemp >= 0) state.temp = Math.max(minTemp, Math.min(maxTemp, state.temp));
        if (!speeds.contains(state.windSpeed)) state.windSpeed = speeds.get(0);
        if (udType == ACStateV2.UDWindDirectType.UDDIRECT_ONLY_SWING) state.udDirect = 0;
        else if (state.udDirect < 0 || state.udDirect > udPositions
                || (udType == ACStateV2.UDWindDirectType.UDDIRECT_ONLY_FIX && state.udDirect == 0)) state.udDirect = 1;
    }

    public void setACStateV2FromString(String acState) {
        if (state.load(acState)) fit();
    }

    public String getACStateV2InString() {
        return state.save();
    }

    public int getPowerState() {
        return state.power;
    }

    public void changePowerState() {
        state.power = state.power == 0 ? 1 : 0;
    }

    public int getCurModelType() {
        return state.model;
    }

    public boolean isContainsTargetModel(int model) {
        return modes.contains(model);
    }

    public void changeACTargetModel(int model) {
        if (modes.contains(model)) {
            state.model = model;
            fit();
        }
    }

    /** The next mode this remote has, round. */
    public void changeACModel() {
        state.model = modes.get((modes.indexOf(state.model) + 1) % modes.size());
        fit();
    }

    /** Temperature is set in every mode but fan, on a remote that has a range. */
    public boolean isTempCanControl() {
        return minTemp >= 0 && state.model != 3;
    }

    public int getMinTemp() {
        return minTemp;
    }

    public int getMaxTemp() {
        return maxTemp;
    }

    public int getCurTemp() {
        return state.temp;
    }

    public void setTargetTemp(int temp) {
        state.temp = temp;
        fit();
    }

    public void increaseTmp() {
        setTargetTemp(state.temp + 1);
    }

    public void decreaseTmp() {
        setTargetTemp(state.temp - 1);
    }

    /** Dry mode runs its own fan; a remote with one speed has nothing to change. */
    public boolean isWindSpeedCanControl() {
        return speeds.size() > 1 && state.model != 4;
    }

    public int getCurWindSpeed() {
        return state.windSpeed;
    }

    public void changeWindSpeed() {
        state.windSpeed = speeds.get((speeds.indexOf(state.windSpeed) + 1) % speeds.size());
    }

    public ACStateV2.UDWindDirectType getCurUDDirectType() {
        return udType;
    }

    public int getCurUDDirect() {
        return state.udDirect;
    }

    /** Swing starts swinging; fix stops it at the first position, or moves to the next one. */
    public void changeUDWindDirect(ACStateV2.UDWindDirectKey key) {
        if (key == ACStateV2.UDWindDirectKey.UDDIRECT_KEY_SWING) {
            if (udType != ACStateV2.UDWindDirectType.UDDIRECT_ONLY_FIX) state.udDirect = 0;
        } else if (udType != ACStateV2.UDWindDirectType.UDDIRECT_ONLY_SWING) {
            state.udDirect = state.udDirect % udPositions + 1;
        }
    }

    public int[] getACIRPatternIntArray() {
        int[] bytes = new int[5];
        bytes[0] = address;
        bytes[1] = (state.power == 0 ? 1 : 0) | state.model << 1 | (state.udDirect == 0 ? 1 : 0) << 4;
        bytes[2] = state.temp & 0xFF;
        bytes[3] = state.windSpeed | state.udDirect << 4;
        bytes[4] = (bytes[0] + bytes[1] + bytes[2] + bytes[3]) & 0xFF;
        int[] pattern = new int[2 + bytes.length * 16 + 1];
        pattern[0] = timing[0];
        pattern[1] = timing[1];
        int n = 2;
        for (int b : bytes) {
            for (int bit = 0; bit < 8; bit++) {
                pattern[n++] = timing[2];
                pattern[n++] = (b >> bit & 1) == 1 ? timing[4] : timing[3];
            }
        }
        pattern[n] = timing[2];
        return pattern;
    }
}
