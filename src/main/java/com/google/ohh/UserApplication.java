package com.google.ohh;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * The app's Application. The mesh components reach the application context and their trace log
 * through it.
 */
public class UserApplication extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static void trace(String log)
    {
        Log.d("OhhTest", log);
    }
}
