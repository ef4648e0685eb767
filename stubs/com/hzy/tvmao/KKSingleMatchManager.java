// Stand-in for the IR remote SDK's key-by-key matcher (com.hzy.tvmao): fetches the candidates' IR
// data from the cloud, offers a group of test keys (one key name, one test key per distinct pulse
// among the candidates), keeps the candidates that send the pulse the user found working, and goes
// on until one remote is left or no key tells the rest apart.
package com.hzy.tvmao;

import com.hzy.tvmao.interf.IRequestResult;
import com.hzy.tvmao.interf.ISingleMatchResult;
import com.kookong.app.data.IrData;
import com.kookong.app.data.IrDataList;
import com.kookong.app.data.RcTestRemoteKeyV3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class KKSingleMatchManager {
    private static final String POWER = "电源";

    private List<IrData> candidates = new ArrayList<>();
    private final List<String> tested = new ArrayList<>();
    private boolean powerFirst;

    /** remoteIds comma-separated; powerFirst tries the power key before the others. */
    public void getMatchKey(int deviceType, String remoteIds, boolean powerFirst, final ISingleMatchResult result) {
        this.powerFirst = powerFirst;
        tested.clear();
        KookongSDK.testIRDataById(remoteIds, deviceType, new IRequestResult<IrDataList>() {
            public void onSuccess(String msg, IrDataList list) {
                candidates = new ArrayList<>(list.getIrDataList());
                nextGroup(result);
            }

            public void onFail(Integer errorCode, String msg) {
                result.onError();
            }
        });
    }

    public void keyIsWorking(RcTestRemoteKeyV3 key, ISingleMatchResult result) {
        tested.add(key.displayName);
        for (Iterator<IrData> it = candidates.iterator(); it.hasNext(); ) {
            if (!key.rids.contains(it.next().rid)) it.remove();
        }
        if (candidates.size() == 1) {
            result.onMatchedIR(String.valueOf(candidates.get(0).rid));
        } else {
            nextGroup(result);
        }
    }

    private void nextGroup(ISingleMatchResult result) {
        if (candidates.isEmpty()) {
            result.onNotMatchIR();
            return;
        }
        List<String> names = new ArrayList<>();
        for (IrData data : candidates) {
            if (data.keys == null) continue;
            for (IrData.IrKey key : data.keys) {
                if (!names.contains(key.fname) && !tested.contains(key.fname)) names.add(key.fname);
            }
        }
        if (powerFirst && names.remove(POWER)) names.add(0, POWER);
        List<RcTestRemoteKeyV3> first = null;
        for (String name : names) {
            List<RcTestRemoteKeyV3> group = group(name);
            if (group.size() > 1) {
                result.onNextGroupKey(group);
                return;
            }
            if (first == null) first = group;
        }
        if (tested.isEmpty()) {
            // Nothing tells the candidates apart: one key still has to be seen working.
            if (first == null) result.onNotMatchIR();
            else result.onNextGroupKey(first);
        } else {
            result.onMatchedIR(String.valueOf(candidates.get(0).rid));
        }
    }

    /** One test key per distinct pulse of the key name, with the candidates that send it. */
    private List<RcTestRemoteKeyV3> group(String name) {
        LinkedHashMap<String, RcTestRemoteKeyV3> byPulse = new LinkedHashMap<>();
        for (IrData data : candidates) {
            if (data.keys == null) continue;
            for (IrData.IrKey key : data.keys) {
                if (!key.fname.equals(name)) continue;
                RcTestRemoteKeyV3 test = byPulse.get(key.pulse);
                if (test == null) {
                    test = new RcTestRemoteKeyV3();
                    test.displayName = name;
                    test.pulseData = key.pulse;
                    test.rids = new ArrayList<>();
                    byPulse.put(key.pulse, test);
                }
                test.rids.add(data.rid);
            }
        }
        return new ArrayList<>(byPulse.values());
    }
}
