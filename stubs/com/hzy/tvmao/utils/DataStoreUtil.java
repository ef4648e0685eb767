// Stand-in for the IR remote SDK's string store (com.hzy.tvmao.utils): strings kept in the
// preferences of the context KookongSDK.init was given.
package com.hzy.tvmao.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.hzy.tvmao.KookongSDK;

public class DataStoreUtil {
    private static final DataStoreUtil instance = new DataStoreUtil();

    public static DataStoreUtil i() {
        return instance;
    }

    private SharedPreferences prefs() {
        return KookongSDK.context.getSharedPreferences("kookong_store", Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
