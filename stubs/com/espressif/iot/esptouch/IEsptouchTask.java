/*
 * Stand-in for the Wi-Fi provisioning library's task interface (com.espressif.iot.esptouch), with
 * the calls SmartConfig makes. See EsptouchTask.
 */
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setEsptouchListener(IEsptouchListener listener);

    /** Blocks until expectTaskResultCount devices answered, the time runs out, or interrupt(). */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void interrupt();
}
