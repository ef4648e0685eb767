/*
 * Stand-in for Linphone's Factory (org.linphone.core), which is not served: it makes the one Core.
 * See Core.java for what the stand-in does and skips.
 */
package org.linphone.core;

import android.content.Context;
import android.util.Log;

public class Factory {
    private static Factory instance;
    boolean debug;
    String tag = "linphone";

    public static synchronized Factory instance() {
        if (instance == null) instance = new Factory();
        return instance;
    }

    public void setDebugMode(boolean enable, String tag) {
        debug = enable;
        this.tag = tag;
    }

    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core(this);
    }

    void log(String text) {
        if (debug) Log.d(tag, text);
    }
}
