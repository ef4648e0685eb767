/* Stand-in for the speech synthesis SDK's logger: printable(true) sends its lines to the log. */
package com.baidu.tts.chainofresponsibility.logger;

import android.util.Log;

public class LoggerProxy {
    private static boolean printable;

    public static void printable(boolean on) {
        printable = on;
    }

    public static void d(String tag, String text) {
        if (printable) Log.d(tag, text);
    }
}
