package com.telvevel.moble;

/**
 * Result of a stack call. FALSE is a success that did nothing (e.g. the scanner was already
 * running, or the adapter is off for a scan start); only FAIL counts as failed.
 */
public enum mobleStatus {
    SUCCESS, FALSE, FAIL;

    public boolean succeeded() {
        return this != FAIL;
    }

    public boolean failed() {
        return this == FAIL;
    }
}
