// Stand-in for the IR remote SDK's test key (com.kookong.app.data): one key the user tries while
// KKSingleMatchManager narrows the candidates; rids are the candidates that send this pulse.
package com.kookong.app.data;

import java.util.List;

public class RcTestRemoteKeyV3 {
    public String displayName;
    public String pulseData;
    public List<Integer> rids;
}
