/*
 * Stand-in for the speech SDK's wake-up listener: a wake word becomes message 7001 (obj: the word)
 * on the handler it is given.
 */
package com.baidu.aip.asrwakeup3.core.wakeup.listener;

import android.os.Handler;

public class RecogWakeupListener {
    private final Handler handler;

    public RecogWakeupListener(Handler handler) {
        this.handler = handler;
    }

    public void onSuccess(String word) {
        handler.sendMessage(handler.obtainMessage(7001, word));
    }
}
