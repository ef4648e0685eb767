package com.unisound.client;

/** Stand-in for the recognition SDK's listener: results (1201: online), events and errors. */
public interface SpeechUnderstanderListener {
    void onResult(int type, String content);

    void onEvent(int type, int flag);

    void onError(int type, String errorMSG);
}
