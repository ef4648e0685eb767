/* Stand-in for the recognition SDK's speech output listener. */
package com.unisound.client;

public interface SpeechSynthesizerListener {
    void onEvent(int type);

    void onError(int type, String errorMSG);
}
