/*
 * Writes debug messages to the Android log under the OhhTest tag.
 */
package com.google.ohh.component;

import android.util.Log;

public class LogManage {
    public static void Print(String log)
    {
        Log.d("OhhTest",log);
    }
}
