/* Stand-in for the wearable SDK's MessageEvent (com.mobvoi.android.wearable): a message from the watch. */
package com.mobvoi.android.wearable;

public interface MessageEvent {
    byte[] getData();
}
