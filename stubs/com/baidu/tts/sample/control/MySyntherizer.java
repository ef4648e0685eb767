/*
 * Stand-in for the speech synthesis SDK's synthesizer: hands speech on to the platform's
 * TextToSpeech in Chinese, with the config's speed, pitch (0..15, 5 is normal) and volume (0..15).
 * Speaker, mix mode and the offline model files have no platform counterpart and are skipped.
 */
package com.baidu.tts.sample.control;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import com.baidu.tts.client.SpeechSynthesizer;

import java.util.Locale;

public class MySyntherizer {
    private final TextToSpeech tts;
    private final Bundle speakParams = new Bundle();
    private int utterance;

    public MySyntherizer(Context context, InitConfig config, Handler mainHandler) {
        tts = new TextToSpeech(context, status -> {
            if (status == TextToSpeech.SUCCESS) MySyntherizer.this.tts.setLanguage(Locale.CHINA);
        });
        tts.setOnUtteranceProgressListener(config.listener);
        tts.setSpeechRate(level(config, SpeechSynthesizer.PARAM_SPEED) / 5f);
        tts.setPitch(level(config, SpeechSynthesizer.PARAM_PITCH) / 5f);
        speakParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, level(config, SpeechSynthesizer.PARAM_VOLUME) / 15f);
    }

    private static int level(InitConfig config, String name) {
        String value = config.params.get(name);
        return value == null ? 5 : Integer.parseInt(value);
    }

    public void speak(String text) {
        tts.speak(text, TextToSpeech.QUEUE_ADD, speakParams, "speak" + ++utterance);
    }

    public void stop() {
        tts.stop();
    }
}
