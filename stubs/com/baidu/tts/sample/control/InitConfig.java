/*
 * Stand-in for the speech synthesis SDK's start settings. The platform voice needs no app keys or
 * mode: only the parameters and the listener are kept.
 */
package com.baidu.tts.sample.control;

import com.baidu.tts.client.TtsMode;
import com.baidu.tts.sample.listener.UiMessageListener;

import java.util.Map;

public class InitConfig {
    final Map<String, String> params;
    final UiMessageListener listener;

    public InitConfig(String appId, String appKey, String secretKey, TtsMode mode,
                      Map<String, String> params, UiMessageListener listener) {
        this.params = params;
        this.listener = listener;
    }
}
