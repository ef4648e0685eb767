/* Stand-in for the recognition SDK's listener: results (1201: online), events and errors. */
package com.unisound.client;

public interface SpeechUnderstanderListener {
    void onResult(int type, String content);

    void onEvent(int type, int flag);

    void onError(int type, String errorMSG);
}
