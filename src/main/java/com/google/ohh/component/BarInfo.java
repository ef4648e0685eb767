/*
 * Adjusts the main activity's system bars and keeps the WebView clear of the navigation bar.
 * SetColor posts to the main thread to draw content behind a transparent status bar and set
 * navigation-bar colour and icon shade through ImmersionBar. isNavigationBarExist installs an
 * insets listener that compares the bottom inset with the system navigation bar height and writes
 * the result into MainActivity.NavigationBarHeight and the WebView's bottom margin.
 * getHeightOfNavigationBar reports 0 on some brands when a global setting selects the thin gesture
 * bar.
 */
package com.google.ohh.component;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import com.google.ohh.MainActivity;
import com.gyf.immersionbar.ImmersionBar;

public class BarInfo {

    public static String NavigationBarColor = "#000000";
    public static String StatusBarColor = "#000000";
    public static boolean Stype = true;
    /**
     * type true selects dark status text and dark navigation icons for light backgrounds; false
     * selects light ones. color is passed unchanged to navigationBarColor.
     */
    public static void SetColor(boolean type,String color)
    {
        MainActivity.MainHandler.post(new Runnable() {
            public void run() {
                Window w = MainActivity.context.getWindow();
                View decorView = w.getDecorView();
                // Lets content lay out under the status bar, which is then made transparent before
                // ImmersionBar applies its settings.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                w.setStatusBarColor(Color.TRANSPARENT);
                if (type) {
                    ImmersionBar.with(MainActivity.context)
                            .navigationBarDarkIcon(true)
                            .statusBarDarkFont(true)
                            .navigationBarColor(color).init();
                }//底部亮色
                else {
                    ImmersionBar.with(MainActivity.context)
                            .navigationBarDarkIcon(false)
                            .statusBarDarkFont(false)
                            .navigationBarColor(color).init();
                }//底部暗色
            }
        });

    }

    public static void isNavigationBarExist() {
        // Read once, when the listener is installed, and used as the reference height in every
        // later inset callback.
        final int height=getNavigationHeight();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            MainActivity.context.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    //getSystemWindowInsetBottom() 获取导航栏高度
                    boolean flag = false;
                    int bottom = 0;
                    if (insets != null) {
                        bottom = insets.getSystemWindowInsetBottom();
                        // flag is true only when the bottom inset exactly equals the system
                        // navigation bar height. For example, with height 126, an inset of 126
                        // gives true and an inset of 0 gives false.
                        flag = bottom == height ? true : false; //判断是否显示了导航栏
                    }
                    // A bottom inset larger than the bar height, such as a keyboard, leaves the
                    // stored height and the margin unchanged.
                    if (bottom <= height) {
                        Log.d("OhhTest","isNavigationBarExist:" + (flag ? "true" : "false"));
                        MainActivity.NavigationBarHeight = getHeightOfNavigationBar();

                        // With no bar shown, the WebView margin becomes 0; otherwise it uses the
                        // brand-adjusted height, which can itself be 0.
                        if (flag == false) MainActivity.NavigationBarHeight = 0;
                        RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) MainActivity.WebViewMain.getLayoutParams();
                        para.bottomMargin = MainActivity.NavigationBarHeight;

                        Log.d("OhhTest","getStatusBarHeight:"+MainActivity.StatusBarHeight);
                        Log.d("OhhTest","getNavigationBarHeight:"+MainActivity.NavigationBarHeight);


                    }
                    Log.d("OhhTest","isNavigationBarExist2:" + (flag == false ? "false" : "true"));
                    // Passes the insets on to the view's default handling after the margin has
                    // been updated.
                    return v.onApplyWindowInsets(insets);
                }
            });
        }
    }
    public static int getNavigationHeight()
    {
        Resources res = MainActivity.context.getResources();
        // Looks up the platform dimension by name; a missing resource gives id 0, and the method
        // then returns 0.
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        int result = 0;
        if (resourceId > 0) {
            return res.getDimensionPixelSize(resourceId);
        }
        return result;
    }
    public static int getHeightOfNavigationBar() {
        //解决安卓底部黑条影响适配
        //global表查看 navigationbar_is_min
        //小米：force_fsg_nav_bar：0 底部不变 ,1底部小黑条
        //oppo：navigationbar_is_min：0 底部不变,1底部小黑条
        //vivo：navigationbar_is_min：0 底部不变,1底部小黑条
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String BRAND = Build.BRAND;
            if (BRAND.equalsIgnoreCase("XIAOMI")) {
                // A missing setting reads as 0, which keeps the full navigation bar height.
                int forceFsgNavBar = Settings.Global.getInt(MainActivity.context.getContentResolver(), "force_fsg_nav_bar", 0);
                if (forceFsgNavBar != 0) return 0;
            }
            else if (BRAND.equalsIgnoreCase("OPPO") || BRAND.equalsIgnoreCase("VIVO"))
            {
                Log.d("OhhTest","Navi OPPO:");
                int navigationBarIsMin = Settings.Global.getInt(MainActivity.context.getContentResolver(), "navigationbar_is_min", 0);
                if (navigationBarIsMin != 0) return 0;
            }
        }
        // Other brands, API levels below 17, and settings left at 0 all fall back to the platform
        // dimension.
        return getNavigationHeight();
    }
}
