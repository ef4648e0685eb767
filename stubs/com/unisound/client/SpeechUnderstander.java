/*
 * Stand-in for the recognition SDK's online recognizer: hands recognition on to the platform's
 * SpeechRecognizer in a segmented session (option 1004 picks the language: en, else Mandarin) and reports
 * in the SDK's form, onResult(1201, {"net_asr":[{"result_type","last_result","recognition_result"}]}):
 * a partial hypothesis is "change", a finished segment "partial", the end of the session (or a
 * plain final result) "full" with last_result true. Speech start and end are events 1104 and 1102.
 * The sample rate and domain options are skipped.
 */
package com.unisound.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechUnderstander {
    private final Context context;
    private final Map<Integer, Object> options = new HashMap<>();
    private SpeechUnderstanderListener listener;
    private SpeechRecognizer recognizer;
    private final StringBuilder segments = new StringBuilder();

    public SpeechUnderstander(Context context, String appKey, String secret) {
        this.context = context;
    }

    public void setOption(int key, Object value) {
        options.put(key, value);
    }

    public Object getOption(int key) {
        return options.get(key);
    }

    public void setListener(SpeechUnderstanderListener listener) {
        this.listener = listener;
    }

    public void init(String config) {
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(new Listener());
    }

    public void start() {
        Object language = options.get(1004);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en".equals(language) ? "en-US" : "zh-CN");
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS);
        segments.setLength(0);
        recognizer.startListening(intent);
    }

    public void stop() {
        recognizer.stopListening();
    }

    public void cancel() {
        recognizer.cancel();
    }

    private void result(String type, boolean last, String text) {
        Map<String, Object> asr = new HashMap<>();
        asr.put("result_type", type);
        asr.put("last_result", last);
        asr.put("recognition_result", text);
        Map<String, Object> content = new HashMap<>();
        content.put("net_asr", new JSONArray().put(new JSONObject(asr)));
        listener.onResult(1201, new JSONObject(content).toString());
    }

    private static String best(Bundle results) {
        List<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return texts == null || texts.isEmpty() ? "" : texts.get(0);
    }

    private class Listener implements RecognitionListener {
        @Override
        public void onPartialResults(Bundle results) {
            result("change", false, best(results));
        }

        @Override
        public void onSegmentResults(Bundle results) {
            segments.append(best(results));
            result("partial", false, best(results));
        }

        @Override
        public void onEndOfSegmentedSession() {
            result("full", true, segments.toString());
        }

        @Override
        public void onResults(Bundle results) {
            result("full", true, best(results));
        }

        @Override
        public void onError(int error) {
            listener.onError(error, "recognition error " + error);
        }

        @Override
        public void onBeginningOfSpeech() {
            listener.onEvent(1104, 0);
        }

        @Override
        public void onEndOfSpeech() {
            listener.onEvent(1102, 0);
        }

        @Override public void onReadyForSpeech(Bundle params) {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEvent(int eventType, Bundle params) {}
    }
}
