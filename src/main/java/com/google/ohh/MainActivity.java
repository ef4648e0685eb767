/*
 * Hosts the app's single WebView page and connects the native components to it. onCreate builds
 * the shared statics (handler, Bluetooth and mesh managers, WebView), installs the Browser bridge,
 * acts on the update flags set before this activity, and loads Config.page_url last. Activity and
 * permission results come back here and are routed by request code to the component that started
 * them. Components reach the page through HandleWebViewMain, which queues each javascript: URL on
 * the main thread. Only context is cleared in onDestroy; the other statics keep their values.
 */
package com.google.ohh;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.ohh.component.AndroidBug5497Workaround;
import com.google.ohh.component.BarInfo;
import com.google.ohh.component.BlueMesh;
import com.google.ohh.component.BluetoothDeviceManage;
import com.google.ohh.component.BluetoothLock;
import com.google.ohh.component.BluetoothManage;
import com.google.ohh.component.Browser;
import com.google.ohh.component.Config;
import com.google.ohh.component.Kookong;
import com.google.ohh.component.NrfMesh;
import com.google.ohh.component.Tool;
import com.google.ohh.component.WearService;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shows the page in a WebView and joins it to the components through the Browser bridge.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null before the first create and after a
     * destroy; the Browser bridge reads it as the current activity.
     */
    public static MainActivity context;
    /**
     * Bound to the main looper; bridge calls and HandleWebViewMain post through it so the WebView
     * and the components run on the UI thread.
     */
    public static Handler MainHandler;
    public static WebView WebViewMain;
    public static int NavigationBarHeight = 0;
    /**
     * Stays 0 when the system status_bar_height dimension is not found.
     */
    public static int StatusBarHeight = 0;
    public static BluetoothManage mBluetoothManage;
    public static NrfMesh mNrfMesh;
    public static IWXAPI wxapi;

    // 手表消息转给页面
    private final BroadcastReceiver wearReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards the extra to the page function AppWearReceive as one quoted string
            // argument.
            Browser.Set("AppWearReceive", intent.getStringExtra("receive"));
        }
    };

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        MainHandler = new Handler(Looper.getMainLooper());
        // Created before the page loads, since Browser's BluetoothManageCmd and NrfMeshCmd read
        // these statics.
        mBluetoothManage = BluetoothManage.getInstance(context);
        mNrfMesh = new NrfMesh(context);
        setContentView(R.layout.activity_main);

        WebViewMain = findViewById(R.id.webview);
        WebSettings settings = WebViewMain.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        WebViewMain.setWebViewClient(new WebViewClient());
        // Added before loadUrl so the page's scripts find the object named Browser.NAME on the
        // first load.
        WebViewMain.addJavascriptInterface(new Browser(), Browser.NAME);

        //清除缓存，记下服务器的版本
        if (WelcomeActivity.clear_cache_flag) {
            // Drops the cached page files, then stores the server's version in preferences.
            WebViewMain.clearCache(true);
            getSharedPreferences("Ohh_Update", MODE_PRIVATE).edit().putString("Versions", Config.versions_server).apply();
        }
        //提示更新App
        if (WelcomeActivity.update_app_flag) {
            // The positive button opens Config.update_server_url in whatever app handles the view
            // intent; the negative button only closes the dialog.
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
        wxapi = WXAPIFactory.createWXAPI(this, Config.wx_appId, true);
        wxapi.registerApp(Config.wx_appId);

        IntentFilter wearFilter = new IntentFilter(WearService.INTENT_TAG);
        // From API 33 a runtime receiver must say whether it is exported; not exported means only
        // broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(wearReceiver, wearFilter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(wearReceiver, wearFilter);

        // Loaded last, after the bridge, the receiver and the bar setup are in place.
        WebViewMain.loadUrl(Config.page_url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each code goes to the component that started the activity; an unlisted code is ignored.
        switch (requestCode) {
            case 2: BluetoothLock.onActivityResult(requestCode, resultCode, data); break;
            case 3: BlueMesh.onActivityResult(requestCode, resultCode, data); break;
            case 4097: BluetoothDeviceManage.onActivityResult(requestCode, resultCode, data); break;
            case 10000: mBluetoothManage.onActivityResult(requestCode, resultCode, data); break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // granted is true only for a non-empty result with every entry granted: an empty array
        // (request cancelled) gives false, and so does [GRANTED, DENIED].
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            // Code 3 acts only on a grant; the other codes pass the outcome on either way.
            case 3: if (granted) Kookong.GetLocation(); break;
            case 4: BluetoothLock.onRequestPermissionsResult(granted); break;
            case 5: BlueMesh.onRequestPermissionsResult(granted); break;
            case 4098: BluetoothDeviceManage.onRequestPermissionsResult(granted); break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        unregisterReceiver(wearReceiver);
        context = null;
    }

    /** True when the location permissions BLE scanning needs are granted; else requests them and returns false. */
    public static boolean CheckBluetoothPermissions()
    {
        return Tool.CheckBluetoothPermissions(10000);
    }

    /** Runs a javascript: URL on the page, on the main thread. */
    public static void HandleWebViewMain(final String url)
    {
        // Posting keeps WebView access on the main thread, because callers include bridge methods
        // that run on the WebView's own thread; URLs load in the order they were posted.
        MainHandler.post(new Runnable() {
            public void run() {
                WebViewMain.loadUrl(url);
            }
        });
    }
}
