package com.google.ohh;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.ohh.component.AndroidBug5497Workaround;
import com.google.ohh.component.BarInfo;
import com.google.ohh.component.BluetoothManage;
import com.google.ohh.component.Browser;
import com.google.ohh.component.Config;
import com.google.ohh.component.NrfMesh;

/**
 * Shows the page in a WebView and joins it to the components through the Browser bridge.
 */
public class MainActivity extends AppCompatActivity {
    public static MainActivity context;
    public static Handler MainHandler;
    public static WebView WebViewMain;
    public static int NavigationBarHeight = 0;
    public static int StatusBarHeight = 0;
    public static BluetoothManage mBluetoothManage;
    public static NrfMesh mNrfMesh;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        MainHandler = new Handler(Looper.getMainLooper());
        mBluetoothManage = BluetoothManage.getInstance(context);
        mNrfMesh = new NrfMesh(context);
        setContentView(R.layout.activity_main);

        WebViewMain = findViewById(R.id.webview);
        WebSettings settings = WebViewMain.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        WebViewMain.setWebViewClient(new WebViewClient());
        WebViewMain.addJavascriptInterface(new Browser(), Browser.NAME);

        //清除缓存，记下服务器的版本
        if (WelcomeActivity.clear_cache_flag) {
            WebViewMain.clearCache(true);
            getSharedPreferences("Ohh_Update", MODE_PRIVATE).edit().putString("Versions", Config.versions_server).apply();
        }
        //提示更新App
        if (WelcomeActivity.update_app_flag) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.update_title)
                    .setMessage(Config.update_server_hint)
                    .setPositiveButton(R.string.update_go, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Config.update_server_url)));
                        }
                    })
                    .setNegativeButton(R.string.update_later, null)
                    .show();
        }

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) StatusBarHeight = getResources().getDimensionPixelSize(resourceId);
        BarInfo.SetColor(BarInfo.Stype, BarInfo.NavigationBarColor);
        BarInfo.isNavigationBarExist();
        AndroidBug5497Workaround.assistActivity(this);

        WebViewMain.loadUrl(Config.page_url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10000: mBluetoothManage.onActivityResult(requestCode, resultCode, data); break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        context = null;
    }

    /** True when the location permissions BLE scanning needs are granted; else requests them and returns false. */
    public static boolean CheckBluetoothPermissions()
    {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 10000);
        return false;
    }

    /** Runs a javascript: URL on the page, on the main thread. */
    public static void HandleWebViewMain(final String url)
    {
        MainHandler.post(new Runnable() {
            public void run() {
                WebViewMain.loadUrl(url);
            }
        });
    }
}
