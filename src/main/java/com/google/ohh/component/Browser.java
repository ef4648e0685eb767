/*
 * Bridges the WebView page and the native components in both directions. Outgoing calls build a
 * javascript: URL and hand it to MainActivity.HandleWebViewMain. Incoming calls arrive on the
 * WebView's bridge thread, so most of them post to MainActivity.MainHandler, where Post parses the
 * JSON command and passes it to the component's handler. Posted commands share one main-thread
 * queue, so they run in the order the page sent them. The SmartConfig calls share one instance per
 * bridge object, created lazily.
 */
package com.google.ohh.component;

import android.webkit.JavascriptInterface;

import com.google.ohh.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.Consumer;

/**
 * The page bridge. Set and Message call page functions (app -> page); an instance is exposed to the
 * page under NAME, and each of its methods hands its arguments (a JSON command where it takes one)
 * to a component on the main thread (page -> app).
 */
public class Browser {
    public static final String NAME = "Ohh";

    /**
     * A component's command handler; a JSONException it throws is caught in Post in the same way
     * as a parse failure.
     */
    interface Command {
        void run(JSONObject json) throws JSONException;
    }

    /** Calls the page function name with the values as JS string literals. */
    public static void Set(String name, String... values)
    {
        // Set("f", "a", "b") builds javascript:f("a","b"); with no values it builds
        // javascript:f().
        StringBuilder js = new StringBuilder("javascript:").append(name).append('(');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) js.append(',');
            // quote wraps the value in double quotes and escapes quotes and backslashes, so a
            // quote inside the value stays part of the string.
            js.append(JSONObject.quote(values[i]));
        }
        MainActivity.HandleWebViewMain(js.append(')').toString());
    }

    /** Shows text on the page; type is the page's style ("success", "warn"), ms how long. */
    public static void Message(String text, String type, String ms)
    {
        Set("JokyMessage", text, type, ms);
    }

    /**
     * Parsing also happens on the main thread; malformed JSON only prints a stack trace, and the
     * command is not run.
     */
    static void Post(final String json, final Command command)
    {
        MainActivity.MainHandler.post(new Runnable() {
            public void run() {
                try {
                    command.run(new JSONObject(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Not posted: BarInfo.SetColor runs on the bridge thread.
     */
    @JavascriptInterface
    public void BarSetColor(boolean type, String color) { BarInfo.SetColor(type, color); }

    @JavascriptInterface
    public void PhyMeshCmd(String json) { Post(json, PhyMesh::Cmd); }

    @JavascriptInterface
    public void SipPhoneCmd(String json) { Post(json, SipPhone::cmd); }

    @JavascriptInterface
    public void SpeechInit() { MainActivity.MainHandler.post(SpeechProcessing::Init); }

    @JavascriptInterface
    public void SpeechStartRec() { MainActivity.MainHandler.post(SpeechProcessing::StartRec); }

    @JavascriptInterface
    public void SpeechStoptRec() { MainActivity.MainHandler.post(SpeechProcessing::StoptRec); }

    @JavascriptInterface
    public void SpeechCancelRec() { MainActivity.MainHandler.post(SpeechProcessing::CancelRec); }

    @JavascriptInterface
    public void SpeechStartWakeup() { MainActivity.MainHandler.post(SpeechProcessing::StartWakeup); }

    @JavascriptInterface
    public void SpeechStopWakeup() { MainActivity.MainHandler.post(SpeechProcessing::StopWakeup); }

    @JavascriptInterface
    public void SpeechSpeak(String text) { MainActivity.MainHandler.post(() -> SpeechProcessing.Speak(text)); }

    @JavascriptInterface
    public void SpeechStopSpeak() { MainActivity.MainHandler.post(SpeechProcessing::StopSpeak); }

    @JavascriptInterface
    public void SpeechWakeUpFlag(boolean on) { MainActivity.MainHandler.post(() -> SpeechProcessing.WakeUpFlag = on); }

    @JavascriptInterface
    public void SpeechVoiceHint(boolean on) { MainActivity.MainHandler.post(() -> SpeechProcessing.VoiceHint = on); }

    @JavascriptInterface
    public void BaiduInit() { MainActivity.MainHandler.post(Baidu::Init); }

    @JavascriptInterface
    public void BaiduStartRecognition() { MainActivity.MainHandler.post(Baidu::StartRecognition); }

    @JavascriptInterface
    public void BaiduStopRecognition() { MainActivity.MainHandler.post(Baidu::StopRecognition); }

    @JavascriptInterface
    public void BaiduCancelRecognition() { MainActivity.MainHandler.post(Baidu::CancelRecognition); }

    /**
     * Called directly on the bridge thread, unlike the other Baidu methods.
     */
    @JavascriptInterface
    public void BaiduSpeak(String text) { Baidu.Speak(text); }

    @JavascriptInterface
    public void BaiduWakeUpFlag(boolean on) { MainActivity.MainHandler.post(() -> Baidu.WakeUpFlag = on); }

    @JavascriptInterface
    public void BaiduVoiceHint(boolean on) { MainActivity.MainHandler.post(() -> Baidu.VoiceHint = on); }

    @JavascriptInterface
    public void BluetoothDeviceManageCmd(String json) { Post(json, BluetoothDeviceManage::Cmd); }

    @JavascriptInterface
    public void BluetoothLockCmd(String json) { Post(json, BluetoothLock::Cmd); }

    /**
     * Read and written only inside posted runnables, so it is created and used on the main thread.
     */
    private SmartConfig smartConfig;

    private void PostSmartConfig(final Consumer<SmartConfig> call) {
        MainActivity.MainHandler.post(new Runnable() {
            public void run() {
                // Created on the first call with the activity current at that moment, then reused
                // by every later SmartConfig call on this bridge.
                if (smartConfig == null) smartConfig = new SmartConfig(MainActivity.context);
                call.accept(smartConfig);
            }
        });
    }

    @JavascriptInterface
    public void SmartConfigInitData() { PostSmartConfig(SmartConfig::InitData); }

    @JavascriptInterface
    public void SmartConfigAuthority(final String text) { PostSmartConfig(s -> s.Authority(text)); }

    @JavascriptInterface
    public void SmartConfigGo(final String account, final String password) { PostSmartConfig(s -> s.Go(account, password)); }

    @JavascriptInterface
    public void SmartConfigCancel() { PostSmartConfig(SmartConfig::Cancel); }

    /**
     * getInstance is called inside the posted command, so the activity is read when the command
     * runs.
     */
    @JavascriptInterface
    public void Smartconfig2Cmd(String json) { Post(json, j -> Smartconfig2.getInstance(MainActivity.context).cmd(j)); }

    @JavascriptInterface
    public void KookongCmd(String json) { Post(json, Kookong::Cmd); }

    @JavascriptInterface
    public void Kookong2Cmd(String json) { Post(json, Kookong2::cmd); }

    @JavascriptInterface
    public void BlueMeshCmd(String json) { Post(json, BlueMesh::Cmd); }

    /**
     * A bound method reference reads mBluetoothManage when this bridge method runs, not when the
     * posted command runs; onCreate sets it before the page loads.
     */
    @JavascriptInterface
    public void BluetoothManageCmd(String json) { Post(json, MainActivity.mBluetoothManage::cmd); }

    @JavascriptInterface
    public void NrfMeshCmd(String json) { Post(json, MainActivity.mNrfMesh::cmd); }
}
