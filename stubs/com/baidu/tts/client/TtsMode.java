/* Stand-in for the speech synthesis SDK's engine modes; the platform voice has one mode. */
package com.baidu.tts.client;

public enum TtsMode {
    MIX
}
