/*
 * Runs once at launch to set two startup flags before handing over to MainActivity. It reads the
 * last saved version string and starts Tool.HttpGetVersions on a background thread. It then blocks
 * onCreate, polling a volatile flag for about two seconds. Next it compares the saved version with
 * Config.versions_server to set clear_cache_flag, and compares Config.update_app with
 * Config.update_server as numbers to set update_app_flag. Finally it starts MainActivity and
 * finishes itself.
 */
package com.google.ohh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ohh.component.Config;
import com.google.ohh.component.Tool;

public class WelcomeActivity extends AppCompatActivity {
    String versions_save = "";
    /**
     * Written false by the request thread and polled by onCreate; volatile so the polling loop
     * sees that write.
     */
    volatile boolean wait_flag = true;
    public static boolean clear_cache_flag = false;
    public static boolean update_app_flag = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //防止重复创建Activity
        if (MainActivity.context != null){
            finish();
            Log.d("OhhTest", "WelcomeActivityxxx clear4");
            return;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("Ohh_Update",Context.MODE_PRIVATE);
        versions_save = sharedPreferences.getString("Versions","0");

        // A missing key already yields "0" from the default; an empty stored value is mapped to
        // "0" as well.
        if ("".equals(versions_save))
            versions_save="0";

        //HttpGetVersions 必须在子线程中请求
        Thread versionsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Tool.HttpGetVersions(Config.versions_url);
                Log.d("OhhTest", "HttpGetVersions:"+Config.versions_server);
                wait_flag = false;
            }
        });
        versionsThread.start();

        //等待HttpGetVersions返回
        int TimeOut = 2000;//2s
        // Each pass sleeps about 1 ms and counts TimeOut down from 2000, so the wait lasts at
        // least two seconds. On timeout the server version is overwritten with the saved one,
        // which makes the comparison below equal and leaves clear_cache_flag false.
        while (wait_flag == true)
        {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (--TimeOut<=0) {
                Log.d("OhhTest", "Http.GetBuild timeout");
                Config.versions_server= versions_save;//速度太慢就认为无缓存
                break;
            }
        }

        //判断缓存
        if (versions_save.equals(Config.versions_server))
        {
            clear_cache_flag = false;
            Log.d("OhhTest", "WelcomeActivity no clear");
        }
        else
        {
            clear_cache_flag = true;
            Log.d("OhhTest", "WelcomeActivity clear");
        }

        //判断App
        Log.d("OhhTest", "update_server:"+Config.update_server);
        // Both values are decimal strings parsed to int, so a non-numeric value throws
        // NumberFormatException here. For example, update_app "3" and update_server "5" give 3 <
        // 5, so update_app_flag becomes true.
        if(Integer.parseInt(Config.update_app) < Integer.parseInt(Config.update_server))
        {
            update_app_flag = true;
            Log.d("OhhTest", "WelcomeActivity App update");
        }
        else
        {
            update_app_flag = false;
            Log.d("OhhTest", "WelcomeActivity App no update");
        }

        Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
        Log.d("OhhTest", "WelcomeActivity clear2");
        startActivity(intent);
        Log.d("OhhTest", "WelcomeActivity clear3");
        finish();
        Log.d("OhhTest", "WelcomeActivity clear4");
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

}
