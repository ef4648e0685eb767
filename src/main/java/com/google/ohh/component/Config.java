package com.google.ohh.component;

/**
 * App settings. The server fields are filled by Tool.HttpGetVersions from the version server; the
 * keys are placeholders for the services' own.
 */
public class Config {
    // 版本服务器地址，运行时可指向本机
    public static String versions_url = "https://app.example/ohh_api/public/index.php/versions";
    // WebView 加载的页面
    public static String page_url = "https://app.example/ohh/index.html";
    // 本安装包的更新号
    public static String update_app = "1";

    public static String versions_server = "0";
    public static String update_server = "0";
    public static String update_server_hint = "";
    public static String update_server_url = "";

    // 语音合成的应用密钥（占位）
    public static String baidu_appId = "YOUR_APP_ID";
    public static String baidu_appKey = "YOUR_APP_KEY";
    public static String baidu_secretKey = "YOUR_SECRET_KEY";
    // 微信开放平台的 AppID（分享蓝牙锁钥匙）
    public static String wx_appId = "YOUR_WX_APP_ID";
    // 红外遥控 SDK 的应用 key、本机名（SDK 以它计设备）与当前空调的 MAC（DeviceInit 设置）
    public static String kukong_APP_KEY = "YOUR_APP_KEY";
    public static String host_name = "ohh";
    public static String dev_mac = "";
}
