/*
 * Stand-in for the speech SDK's recognizer: hands recognition on to the platform's
 * SpeechRecognizer (Mandarin, partial results on), whose events go to the listener. The SDK's
 * start parameters (pid, vad, audio.mills, accept-audio-volume) have no platform counterpart and
 * are skipped.
 */
package com.baidu.aip.asrwakeup3.core.recog;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.baidu.aip.asrwakeup3.core.recog.listener.MessageStatusRecogListener;

import java.util.Map;

public class MyRecognizer {
    private final SpeechRecognizer recognizer;

    public MyRecognizer(Context context, MessageStatusRecogListener listener) {
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(listener);
    }

    public void start(Map<String, Object> params) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizer.startListening(intent);
    }

    public void stop() {
        recognizer.stopListening();
    }

    public void cancel() {
        recognizer.cancel();
    }
}
