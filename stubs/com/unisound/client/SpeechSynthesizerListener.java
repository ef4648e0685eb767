package com.unisound.client;

/** Stand-in for the recognition SDK's speech output listener. */
public interface SpeechSynthesizerListener {
    void onEvent(int type);

    void onError(int type, String errorMSG);
}
