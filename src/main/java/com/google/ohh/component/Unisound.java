/*
 * Wraps the Unisound speech understander and synthesizer as static singletons that Init creates
 * once against MainActivity.context. StartRec resets the accumulated text and applies the sample
 * rate, domain and language picked by the current* indexes. Results come back in onResult, where
 * the recognised text is cleaned and passed to the page as JokySpeakText and, for a final full
 * result, also as JokySpeakGo. Every result path calls SpeechProcessing.StartWakeup, so wake-up is
 * re-armed after recognition. Init must run before any other method, since they all use the two
 * engine fields.
 */
package com.google.ohh.component;

import android.util.Log;

import com.google.ohh.MainActivity;
import com.unisound.client.SpeechSynthesizer;
import com.unisound.client.SpeechSynthesizerListener;
import com.unisound.client.SpeechUnderstander;
import com.unisound.client.SpeechUnderstanderListener;

import org.json.JSONObject;

public class Unisound {
    private static SpeechUnderstander mUnderstander;
    private static SpeechSynthesizer mTTSPlayer;
    /**
     * arrayDomain, arraySample and arrayLanguageStr are indexed by currentDomain, currentSample
     * and currentLanguage, all 0, so recognition uses general, 100 and cn.
     */
    private static String[] arrayDomain = {"general", "poi", "song", "movietv", "medical",};
    private static String[] arrayDomainChina = {"通用识别", "地名识别  ", "歌名识别  ", "影视名识别  ", "医药领域识别  ",};
    private static String[] arraySampleStr = {"RATE_AUTO  ", "RATE_16K  ", "RATE_8K  ",};
    private static String[] arrayLanguageStr = {"cn", "en", "co",};
    private static int[] arraySample = {100, 16000, 8000};
    private static int currentSample = 0;
    private static int currentDomain = 0;
    private static int currentLanguage = 0;
    /**
     * Text collected from partial results since the last StartRec.
     */
    private static String RecResult = "";

    public static void Init(){
        Log.d("OhhTest","Unisound Init");
        // Both engines are created together, so a set mUnderstander means Init has already run.
        if (mUnderstander != null) {
            return;
        }
        mUnderstander = new SpeechUnderstander(MainActivity.context, "YOUR_APP_KEY", "YOUR_APP_SECRET");
        mUnderstander.setOption(1076, true);
        mTTSPlayer = new SpeechSynthesizer(MainActivity.context, "YOUR_APP_KEY", "YOUR_APP_SECRET");
        mTTSPlayer.setOption(2020,2);

        mTTSPlayer.setTTSListener(new SpeechSynthesizerListener() {
            @Override
            public void onError(int type, String errorMSG) {
                Log.d("OhhTest",errorMSG);
            }

            @Override
            public void onEvent(int i) {
                // TTS events are ignored
            }
        });
        mTTSPlayer.init("");
        mUnderstander.setListener(new SpeechUnderstanderListener() {
            @Override
            public void onResult(int flag, String content) {
                // 1201: online recognition result
                if(flag != 1201) {
                    SpeechProcessing.StartWakeup();
                    return;
                }
                try {
                    Log.d("OhhTest",content);
                    JSONObject jsonDat = new JSONObject(content);
                    // Only the first entry of net_asr is read; result_type and last_result choose
                    // which page calls are made.
                    JSONObject netAsr = jsonDat.getJSONArray("net_asr").getJSONObject(0);
                    final String type = netAsr.getString("result_type");
                    boolean lastResult = netAsr.getBoolean("last_result");
                    String recognitionStr = (String)netAsr.get("recognition_result");
                    // Removes "{}" and the full-width comma and full stop before the text is
                    // shown.
                    recognitionStr = recognitionStr.replace("{}","");
                    recognitionStr = recognitionStr.replace("，","");
                    recognitionStr = recognitionStr.replace("。","");
                    // A final full result shows and submits the cleaned text. A change result
                    // shows RecResult plus the new text without storing it. A partial result is
                    // appended to RecResult, so partials "ab" then "c" display "ab" and then
                    // "abc".
                    if (type.equals("full") && lastResult){
                        MainActivity.HandleWebViewMain("javascript:JokySpeakText("+JSONObject.quote(recognitionStr)+")");
                        MainActivity.HandleWebViewMain("javascript:JokySpeakGo("+JSONObject.quote(recognitionStr)+")");
                    }
                    if (type.equals("change") && !lastResult){
                        MainActivity.HandleWebViewMain("javascript:JokySpeakText("+JSONObject.quote(RecResult + recognitionStr)+")");
                    }
                    if (type.equals("partial") && recognitionStr != "" && !lastResult){
                        RecResult += recognitionStr;
                        MainActivity.HandleWebViewMain("javascript:JokySpeakText("+JSONObject.quote(RecResult)+")");
                    }
                    SpeechProcessing.StartWakeup();
                } catch (Exception e) {
                    e.printStackTrace();
                    MainActivity.HandleWebViewMain("javascript:JokySpeakDispaly('false')");
                    SpeechProcessing.StartWakeup();
                }
            }
            @Override
            public void onEvent(int type, int flag) {
                String eventName = null;
                switch (type) {
                    case 1104:
                        eventName = "onSpeakStart";
                        break;
                    case 1122:
                        Log.d("OhhTest",String.valueOf(((Integer) mUnderstander.getOption(1045)).intValue()));
                        eventName = "onVADTimeout";
                        break;
                    case 1103:
                        eventName = "onVADTimeout";
                        break;
                    case 1102:
                        eventName = "onRecordingStop";
                        break;
                    case 1119:
                        eventName = "onEnd";
                        break;
                }
                if (eventName != null) {
                    Log.d("OhhTest",eventName);
                }
            }
            @Override
            public void onError(int type, String errorMSG) {
                // Only errors that carry a message are logged and reported to the page.
                if(errorMSG != null) {
                    Log.d("OhhTest",errorMSG);
                    MainActivity.HandleWebViewMain("javascript:JokySpeakDispaly('false')");
                }
            }
        });
        mUnderstander.init("");
    }

    public static void StartRec(){
        // Clearing RecResult here keeps partial text from one session out of the next.
        RecResult = "";
        mUnderstander.setOption(1044, arraySample[currentSample]);
        mUnderstander.setOption(1008, arrayDomain[currentDomain]);
        mUnderstander.setOption(1004, arrayLanguageStr[currentLanguage]);
        mUnderstander.start();
    }

    public static void StoptRec(){
        mUnderstander.stop();
    }

    public static void CancelRec(){
        mUnderstander.cancel();
    }

    public static void Speak(String str){
        mTTSPlayer.playText(str);
    }

    public static void StopSpeak(){
        mTTSPlayer.stop();
    }
}
