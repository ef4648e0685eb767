package com.baidu.tts.client;

/** Stand-in for the speech synthesis SDK's engine modes; the platform voice has one mode. */
public enum TtsMode {
    MIX
}
