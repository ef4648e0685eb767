/*
 * Stand-in for the speech SDK's status listener: turns the platform recognizer's results into
 * status messages on the handler, what 4 (partial) and 6 (finished), whose text carries the best
 * result as 结果是“…” and the results as 原始json; an error, or a result with no text, is a
 * finished message that starts with 识别错误.
 */
package com.baidu.aip.asrwakeup3.core.recog.listener;

import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageStatusRecogListener implements RecognitionListener {
    private final Handler handler;

    public MessageStatusRecogListener(Handler handler) {
        this.handler = handler;
    }

    private void send(int what, String text) {
        handler.sendMessage(handler.obtainMessage(what, text));
    }

    private void report(int what, String state, String type, Bundle results) {
        List<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (texts == null || texts.isEmpty()) {
            if (what == 6) onError(SpeechRecognizer.ERROR_NO_MATCH);
            return;
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("results_recognition", new JSONArray(texts));
        json.put("result_type", type);
        send(what, state + "，结果是“" + texts.get(0) + "”；原始json：" + new JSONObject(json));
    }

    @Override
    public void onPartialResults(Bundle results) {
        report(4, "识别中", "partial_result", results);
    }

    @Override
    public void onResults(Bundle results) {
        report(6, "识别结束", "final_result", results);
    }

    @Override
    public void onError(int error) {
        send(6, "识别错误，错误码：" + error);
    }

    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onEvent(int eventType, Bundle params) {}
}
