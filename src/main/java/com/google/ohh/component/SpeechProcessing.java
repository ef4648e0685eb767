/*
 * Coordinates a Baidu wake-word detector with Unisound speech recognition and speech output
 * through static state. Init sets up Unisound and the wake-up engine once; later calls only start
 * or stop wake-up according to WakeUpFlag. A detected wake word stops wake-up, cancels any
 * recognition and speech, and starts Unisound recognition 200 ms later. StoptRec, CancelRec and
 * StartWakeup re-arm wake-up when WakeUpFlag is set, and Unisound also calls StartWakeup after
 * each result.
 */
package com.google.ohh.component;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.aip.asrwakeup3.core.wakeup.MyWakeup;
import com.baidu.aip.asrwakeup3.core.wakeup.listener.RecogWakeupListener;
import com.google.ohh.MainActivity;
import com.google.ohh.R;

import java.util.HashMap;
import java.util.Map;

public class SpeechProcessing {
    /**
     * WakeUpFlag gates every start and stop of BaiduMyWakeup after Init, so with it false the
     * engine is left alone; VoiceHint turns on the wake sound.
     */
    public static Boolean WakeUpFlag = false, VoiceHint = false;

    protected static MyWakeup BaiduMyWakeup;
    protected static Handler BaiduHandler;
    protected static Map<String, Object> params;
    public static boolean SpeakFlag = false;

    public static void Init(){
        Unisound.Init();
        params = new HashMap<String, Object>();
        params.put("kws-file", "assets:///WakeUp.bin");
        // A non-null handler marks an earlier completed Init, so only the flag is applied again.
        if(BaiduHandler != null) {
            if (WakeUpFlag) {
                BaiduMyWakeup.start(params);
            } else {
                BaiduMyWakeup.stop();
            }
            return;
        }
        // Handler() binds to the calling thread's Looper, so Init must run on a thread that has
        // one, and wake-up messages are handled on that thread.
        BaiduHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                BaiduHandleMsg(msg);
            }
        };
        // The listener is given BaiduHandler, and messages arriving there are passed to
        // BaiduHandleMsg.
        RecogWakeupListener listener = new RecogWakeupListener(BaiduHandler);
        BaiduMyWakeup = new MyWakeup(MainActivity.context, listener);
        if(WakeUpFlag){
            BaiduMyWakeup.start(params);
        }else{
            BaiduMyWakeup.stop();
        }
    }

    protected static void BaiduHandleMsg(Message msg) {
        // 7001: wake-up word detected
        if (msg.what == 7001) {
            Log.d("OhhTest","STATUS_WAKEUP_SUCCESS");
            if(WakeUpFlag) {
                BaiduMyWakeup.stop();
            }
            Unisound.CancelRec();
            if(VoiceHint){
                MediaPlayer mp = MediaPlayer.create(MainActivity.context, R.raw.awaken);
                // The player releases itself once the sound ends.
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
                mp.setVolume(1.0f, 1.0f);
            }
            MainActivity.HandleWebViewMain("javascript:JokySpeakDispaly('true')");
            StopSpeak();
            // Recognition starts 200 ms later on this thread, after speech output has been
            // stopped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Unisound.StartRec();
                }
            }, 200);
        }
    }

    public static void StartRec() {
        // Requires Init to have run when WakeUpFlag is true, since BaiduMyWakeup is only created
        // there.
        if(WakeUpFlag) {
            BaiduMyWakeup.stop();
        }
        StopSpeak();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Unisound.StartRec();
            }
        }, 200);
    }

    public static void StoptRec(){
        Unisound.StoptRec();
        if(WakeUpFlag){
            BaiduMyWakeup.start(params);
        }
    }

    public static void StopWakeup(){
        if(WakeUpFlag) {
            BaiduMyWakeup.stop();
        }
    }

    public static void StartWakeup(){
        if(WakeUpFlag){
            BaiduMyWakeup.start(params);
        }
    }

    public static void CancelRec(){
        StopSpeak();
        Unisound.CancelRec();
        if(WakeUpFlag){
            BaiduMyWakeup.start(params);
        }
    }

    public static void Speak(String str) { Unisound.Speak(str); }
    public static void StopSpeak() { Unisound.StopSpeak(); }
}
