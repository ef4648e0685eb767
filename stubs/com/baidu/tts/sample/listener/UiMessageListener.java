/*
 * Stand-in for the speech synthesis SDK's UI listener: each utterance's start, end and error
 * becomes a log line and a message (obj: that line) on the handler it is given.
 */
package com.baidu.tts.sample.listener;

import android.os.Handler;
import android.speech.tts.UtteranceProgressListener;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

public class UiMessageListener extends UtteranceProgressListener {
    private final Handler handler;

    public UiMessageListener(Handler handler) {
        this.handler = handler;
    }

    private void report(String text) {
        LoggerProxy.d("UiMessageListener", text);
        handler.sendMessage(handler.obtainMessage(0, text));
    }

    @Override
    public void onStart(String utteranceId) {
        report("speech start " + utteranceId);
    }

    @Override
    public void onDone(String utteranceId) {
        report("speech done " + utteranceId);
    }

    @Override
    public void onError(String utteranceId) {
        report("speech error " + utteranceId);
    }
}
