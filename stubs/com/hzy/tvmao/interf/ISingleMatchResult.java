// Stand-in for the IR remote SDK's key-by-key matching callback (com.hzy.tvmao.interf).
package com.hzy.tvmao.interf;

import com.kookong.app.data.RcTestRemoteKeyV3;

import java.util.List;

public interface ISingleMatchResult {
    void onMatchedIR(String rid);

    void onNextGroupKey(List<RcTestRemoteKeyV3> remoteTestKeys);

    void onNotMatchIR();

    void onError();
}
