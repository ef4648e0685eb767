/*
 * Stand-in for the speech SDK's offline wake-word engine. The platform has no wake-word engine, so
 * this one is plain: it ignores the keyword file in the start parameters, and hear(word) is its
 * engine reporting a wake word, which a started engine hands to its listener.
 */
package com.baidu.aip.asrwakeup3.core.wakeup;

import android.content.Context;

import com.baidu.aip.asrwakeup3.core.wakeup.listener.RecogWakeupListener;

import java.util.Map;

public class MyWakeup {
    private final RecogWakeupListener listener;
    private boolean started;

    public MyWakeup(Context context, RecogWakeupListener listener) {
        this.listener = listener;
    }

    public void start(Map<String, Object> params) {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** The engine heard word; only a started engine reports it. */
    public void hear(String word) {
        if (started) listener.onSuccess(word);
    }
}
