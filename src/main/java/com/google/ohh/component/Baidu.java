/*
 * Wraps three speech engines behind static methods and shared static state: offline wakeup, speech
 * recognition and speech synthesis. Init builds all three once, routing wakeup and recognition
 * events through BaiduHandler into BaiduHandleMsg and synthesis events to
 * MainActivity.MainHandler. A wakeup event shows the page's speaking indicator, can play a chime,
 * and starts a recognition session marked as awakened. Partial and final recognition results are
 * cut out of the listener's message text and pushed into the WebView as JavaScript calls. Speak
 * and StartRecognition stop the other engine first, so listening and playback do not run at the
 * same time.
 */
package com.google.ohh.component;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baidu.aip.asrwakeup3.core.recog.MyRecognizer;
import com.baidu.aip.asrwakeup3.core.recog.listener.MessageStatusRecogListener;
import com.baidu.aip.asrwakeup3.core.wakeup.MyWakeup;
import com.baidu.aip.asrwakeup3.core.wakeup.listener.RecogWakeupListener;
import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;
import com.baidu.tts.sample.control.InitConfig;
import com.baidu.tts.sample.control.MySyntherizer;
import com.baidu.tts.sample.listener.UiMessageListener;
import com.baidu.tts.sample.util.OfflineResource;
import com.google.ohh.MainActivity;
import com.google.ohh.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

//百度语音功能
public class Baidu {
    protected static MyWakeup BaiduMyWakeup;          //语音唤醒
    public static MyRecognizer BaiduRecognizer;     //语音识别
    public static MySyntherizer BaiduSynthesizer;    //语音合成引擎
    /**
     * Non-null only after the first Init; later Init calls use it to skip building the engines
     * again.
     */
    protected static Handler BaiduHandler;

    /**
     * When true, Init keeps the wakeup engine listening; when false it stops it.
     */
    public static Boolean WakeUpFlag = false;
    /**
     * Enables the wakeup chime and the stripping of a leading 你好 from awakened results.
     */
    public static Boolean VoiceHint = false;
    public static String recognition_text = "";
    /**
     * Set false when a session starts and true after a final result reaches the page. A later
     * failed result hides the indicator only while this is still false.
     */
    public static boolean recognition_go = false;
    /**
     * True only for sessions started by StartRecognitionAwaken, that is, after a wakeup event.
     */
    public static boolean recognition_awaken = false;//唤醒词识别


    public static boolean SpeakFlag = false;
    public static void Speak(final String text)
    {
        // Runs on the main thread; any recognition in progress and any current playback are
        // stopped, so the new text replaces what was playing.
        MainActivity.MainHandler.post(new Runnable() {
            public void run() {
                Log.d("OhhTest","MainActivity.synthesizer.speak");
                Baidu.StopRecognition();//停止识别
                BaiduSynthesizer.stop();
                BaiduSynthesizer.speak(text);
            }
        });
    }

    public static void StartRecognition()
    {
        // Without RECORD_AUDIO the method asks for it with request code 1 and tells the page to
        // hide the speaking indicator; no session starts on this call.
        if (ContextCompat.checkSelfPermission(MainActivity.context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d("OhhTest","StartRecognition no permission");

            ActivityCompat.requestPermissions(MainActivity.context, new String[]{Manifest.permission.RECORD_AUDIO},1);
            MainActivity.HandleWebViewMain("javascript:JokySpeakDispaly('false')");

        }
        else {

            // Playback is halted before the microphone session begins.
            BaiduSynthesizer.stop();

            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("accept-audio-volume", false);
            params.put("vad", "dnn");
            params.put("pid", 1536);
            // 从300ms前的音频开始识别
            params.put("audio.mills", System.currentTimeMillis() - 300L);

            BaiduRecognizer.start(params);
            recognition_go = false;
            recognition_awaken = false;
        }


    }
    /**
     * Same session parameters as StartRecognition but with no permission check, and the session is
     * marked as awakened so wakeup-specific trimming applies to its results.
     */
    public static void StartRecognitionAwaken()
    {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("accept-audio-volume", false);
        params.put("vad", "dnn");
        params.put("pid", 1536);
        // 从300ms前的音频开始识别，避免漏掉唤醒后紧接着说的话
        params.put("audio.mills", System.currentTimeMillis() - 300L);

        BaiduRecognizer.start(params);
        recognition_go = false;
        recognition_awaken = true;


    }
    public static void StopRecognition()
    {
        BaiduRecognizer.stop();
    }
    public static void CancelRecognition()
    {
        Baidu.BaiduSynthesizer.stop();
        BaiduRecognizer.cancel();
    }
    /**
     * Cuts the recognized text out of a listener message. Messages that mention 识别错误, or that lack
     * 原始json, give "[error]". The text starts four characters past 结果是, skipping the marker and
     * the character after it, and ends before the next ”. If no ” follows, substring throws and
     * the catch returns "[error]".
     */
    public static String RarseResultsRecognition(String input_str)
    {
        String new_str ="";
        try{
            if (input_str.indexOf("识别错误")>= 0) return "[error]";
            if (input_str.indexOf("原始json")< 0) return "[error]";
            new_str = input_str.substring(input_str.indexOf("结果是") + 4);
            new_str = new_str.substring(0,new_str.indexOf("”"));
        } catch (Exception e) {
            return "[error]";
        }
        return new_str;
    }

    // 转义后放入JS单引号字符串
    private static String EscapeJsString(String str)
    {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again; for example it's becomes it\'s.
        return str.replace("\\", "\\\\").replace("'", "\\'");
    }

    protected static OfflineResource createOfflineResource(String voiceType) {
        OfflineResource offlineResource = null;
        try {
            offlineResource = new OfflineResource(MainActivity.context, voiceType);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return offlineResource;
    }
    /**
     * Synthesis settings for Init; the two model file paths come from the offline resource for
     * voice "F".
     */
    protected static Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        // 设置发音人
        params.put(SpeechSynthesizer.PARAM_SPEAKER, "0");
        // 设置合成的音量
        params.put(SpeechSynthesizer.PARAM_VOLUME, "9");
        // 设置合成的语速
        params.put(SpeechSynthesizer.PARAM_SPEED, "6");
        // 设置合成的语调
        params.put(SpeechSynthesizer.PARAM_PITCH, "5");
        params.put(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_HIGH_SPEED_NETWORK);//网速优先
        // 离线资源文件
        OfflineResource offlineResource = createOfflineResource("F");
        // 离线引擎使用的模型文件路径
        params.put(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, offlineResource.getTextFilename());
        params.put(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE,offlineResource.getModelFilename());
        return params;
    }
    /**
     * Restarts offline wakeup with the same keyword file that Init uses.
     */
    public static void AwakenStart()
    {
        Map<String, Object> params = new HashMap<String, Object>();  //离线唤醒
        String KWS_FILE_ASSETS_PATH = "WakeUp.bin";
        String KWS_FILE = "assets:///" + KWS_FILE_ASSETS_PATH; // 设置唤醒资源
        params.put("kws-file", KWS_FILE);
        BaiduMyWakeup.start(params);
    }

    public static void Init()
    {
        // Repeat calls only reapply WakeUpFlag to the existing wakeup engine and never rebuild the
        // engines.
        if(BaiduHandler != null)
        {
            if(WakeUpFlag == true)
            {
                AwakenStart();
            }
            else
            {
                BaiduMyWakeup.stop();
            }
            return ;
        }

        // Assigned before any engine is built, so each later call takes the early-return branch
        // above.
        BaiduHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                BaiduHandleMsg(msg);
            }
        };

        //----------------------初始化语音唤醒
        RecogWakeupListener listener = new RecogWakeupListener(BaiduHandler);
        BaiduMyWakeup = new MyWakeup(MainActivity.context, listener);
        Map<String, Object> params = new HashMap<String, Object>();  //离线唤醒
        String KWS_FILE_ASSETS_PATH = "WakeUp.bin";
        String KWS_FILE = "assets:///" + KWS_FILE_ASSETS_PATH; // 设置唤醒资源
        params.put("kws-file", KWS_FILE);
        // The wakeup engine is always created and started, then stopped straight away when
        // WakeUpFlag is false.
        BaiduMyWakeup.start(params);
        if(WakeUpFlag == false)
        {
            BaiduMyWakeup.stop();
        }

        //----------------------初始化语音识别
        MessageStatusRecogListener recogListener = new MessageStatusRecogListener(BaiduHandler);
        BaiduRecognizer = new MyRecognizer(MainActivity.context, recogListener);

        //----------------------初始化语音合成引擎
        LoggerProxy.printable(true); // 日志打印在logcat中
        // 设置初始化参数
        UiMessageListener speakListener = new UiMessageListener(MainActivity.MainHandler);
        Map<String, String> params_speak = getParams();
        // appId appKey secretKey 取自Config
        final InitConfig initConfig = new InitConfig(Config.baidu_appId, Config.baidu_appKey, Config.baidu_secretKey, TtsMode.MIX, params_speak, speakListener);
        // Synthesis callbacks go to MainActivity.MainHandler rather than BaiduHandler, so
        // BaiduHandleMsg sees only wakeup and recognition messages.
        BaiduSynthesizer = new MySyntherizer(MainActivity.context, initConfig, MainActivity.MainHandler);
    }
    protected static void BaiduHandleMsg(Message msg) {
        Log.d("OhhTest",msg.toString());

        if (msg.what == 7001){//WAKEUP_SUCCESS
            MainActivity.HandleWebViewMain("javascript:JokySpeakDispaly('true')");
            BaiduSynthesizer.stop();//停止语音合成，如果正在合成的话
            if (VoiceHint)
            {
                MediaPlayer mMediaPlayer = MediaPlayer.create(MainActivity.context , R.raw.awaken);
                // Each chime gets its own player, which releases itself when playback completes.
                mMediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mMediaPlayer.start();
                mMediaPlayer.setVolume(1, 1);
            }
            StartRecognitionAwaken();//启动识别

        }
        if (msg.what == 6 && msg.obj != null)
        {   //STATUS_FINISHED 6 语音识别完成，显示引擎最终全部识别结果
            String new_str = RarseResultsRecognition(msg.obj.toString());
            Log.d("OhhTest","STATUS_FINISHED:"+new_str+"");
            // A parse failure gives the "[error]" literal itself, so the reference comparison here
            // relies on that.
            if (new_str != "[error]")
            {
                //去掉开头的“你好”
                if (new_str.length() >= 2 && recognition_awaken == true && VoiceHint == true)
                {
                    if (new_str.substring(0,2).contains("你好"))
                        new_str = new_str.substring(2);
                }
                Log.d("OhhTest","STATUS_FINISHED2:"+new_str+"");
                // The final text is shown with JokySpeakText and then sent with JokySpeakGo;
                // recognition_text is cleared straight after use.
                MainActivity.HandleWebViewMain("javascript:JokySpeakText('"+EscapeJsString(new_str)+"')");

                recognition_text = new_str;
                MainActivity.HandleWebViewMain("javascript:JokySpeakGo('"+EscapeJsString(recognition_text)+"')");
                recognition_text = "";
                recognition_go = true;

            }
            else {
                //没识别出来
                if (recognition_go == false)
                    MainActivity.HandleWebViewMain("javascript:JokySpeakDispaly('false')");
            }
        }

        if (msg.what == 4 && msg.obj != null)
        {//STATUS_SPEAKING 4 已识别说话的部分文字
            String new_str = RarseResultsRecognition(msg.obj.toString());
            //去掉开头的“你好”
            if (recognition_awaken == true && VoiceHint == true)
            {
                // A lone 你 in a partial result is blanked, so it is not shown while the rest of 你好
                // has yet to arrive.
                if (new_str.length() == 1 && new_str.substring(0,1).contains("你"))
                    new_str = "";
                if (new_str.length() >= 2 && new_str.substring(0,2).contains("你好"))
                    new_str = new_str.substring(2);
            }

            Log.d("OhhTest","STATUS_SPEAKING:"+new_str+"");
            if (new_str != "[error]")
                MainActivity.HandleWebViewMain("javascript:JokySpeakText('"+EscapeJsString(new_str)+"')");
        }

    }

}
